/*
 * Creates a subnet for a VPC ID and CIDR block, optionally pinned to an availability zone. call
 * returns a Subnet built from the validated response.
 */
package com.nortetix.aws.ec2;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;

import java.io.IOException;

import org.w3c.dom.Element;

/**
 * Creates a subnet in a VPC.
 */
public class CreateSubnet extends EC2Request
{
    public CreateSubnet(Signer signer, String vpcId, String cidrBlock)
    {
        super(signer);
        setQueryParam("Action", "CreateSubnet");
        setQueryParam("VpcId", vpcId);
        setQueryParam("CidrBlock", cidrBlock);
    }

    public CreateSubnet setAvailabilityZone(String availabilityZone)
    {
        setQueryParam("AvailabilityZone", availabilityZone);
        return this;
    }

    public Subnet call() throws IOException
    {
        AwsResult awsResult = sendWithRetry();
        awsResult.validate();

        // Takes the first subnet element anywhere in the document. If none exists, item(0) is null
        // and that null reaches the Subnet constructor.
        Element subnet = (Element) awsResult.getDocument().getElementsByTagName("subnet").item(0);
        return new Subnet(subnet);
    }
}
