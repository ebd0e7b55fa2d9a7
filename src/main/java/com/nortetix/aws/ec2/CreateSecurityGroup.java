package com.nortetix.aws.ec2;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.xml.DomUtils;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Creates a group and returns only its new ID.
 */
public class CreateSecurityGroup extends EC2Request
{
    /**
     * @param groupName        The name of the security group to create.
     * @param groupDescription A description for the security group.
     */
    public CreateSecurityGroup(Signer signer, @NotNull String groupName, @NotNull String groupDescription)
    {
        super(signer);
        setQueryParam("Action", "CreateSecurityGroup");
        setQueryParam("GroupName", groupName);
        setQueryParam("GroupDescription", groupDescription);
    }

    /**
     * [EC2-VPC] The ID of the VPC where you want to create the security group.
     */
    public CreateSecurityGroup setVpcId(String vpcId)
    {
        // Optional. No VpcId is sent unless this is called.
        setQueryParam("VpcId", vpcId);
        return this;
    }

    public String call() throws IOException
    {
        AwsResult awsResult = sendWithRetry();

        awsResult.validate();

        // The ID is read from groupId directly under the response root.
        return DomUtils.getChildText(awsResult.getDocument().getDocumentElement(), "groupId");
    }
}
