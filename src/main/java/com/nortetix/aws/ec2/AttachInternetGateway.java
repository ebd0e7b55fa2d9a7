/*
 * Sends an AttachInternetGateway request that pairs a gateway ID with a VPC ID, with an optional
 * DryRun flag. call sends the request with retry and checks the result through validate.
 */
package com.nortetix.aws.ec2;

import com.nortetix.aws.Signer;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class AttachInternetGateway extends EC2Request
{
    public AttachInternetGateway(Signer signer, @NotNull String internetGatewayId, @NotNull String vpcId)
    {
        super(signer);
        setQueryParam("Action", "AttachInternetGateway");
        setQueryParam("InternetGatewayId", internetGatewayId);
        setQueryParam("VpcId", vpcId);
    }

    public AttachInternetGateway setDryRun(boolean dryRun)
    {
        setQueryParam("DryRun", String.valueOf(dryRun));
        return this;
    }

    public void call()
            throws IOException
    {
        // No response content is returned, so callers learn only that validate accepted the
        // result.
        sendWithRetry().validate();
    }
}
