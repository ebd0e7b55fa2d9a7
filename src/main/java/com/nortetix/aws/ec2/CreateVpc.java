/*
 * Creates a VPC for a CIDR block. Optional setters add DryRun and InstanceTenancy before call, and
 * call returns a Vpc built from the first vpc element in the validated response.
 */
package com.nortetix.aws.ec2;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;

public class CreateVpc extends EC2Request
{
    /**
     * @param cidrBlock A CIDR network address range.
     */
    public CreateVpc(Signer signer, @NotNull String cidrBlock)
    {
        super(signer);
        setQueryParam("Action", "CreateVpc");
        setQueryParam("CidrBlock", cidrBlock);
    }

    public CreateVpc setDryRun(boolean dryRun)
    {
        setQueryParam("DryRun", String.valueOf(dryRun));
        return this;
    }

    public CreateVpc setDedicatedTenancy(boolean dedicatedTenancy)
    {
        // true maps to dedicated and false to default, so even a false argument sends
        // InstanceTenancy explicitly.
        setQueryParam("InstanceTenancy", dedicatedTenancy ? "dedicated" : "default");
        return this;
    }

    public Vpc call() throws IOException
    {
        AwsResult awsResult = sendWithRetry();
        awsResult.validate();

        // getElementsByTagName searches the whole document, and a missing vpc element leaves
        // item(0) null.
        Element vpc = (Element) awsResult.getDocument().getElementsByTagName("vpc").item(0);
        return new Vpc(vpc);
    }
}
