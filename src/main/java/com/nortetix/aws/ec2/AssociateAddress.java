/*
 * Builds and sends an AssociateAddress request that names the target by InstanceId and PublicIp.
 */
package com.nortetix.aws.ec2;

import com.nortetix.aws.Signer;

import java.io.IOException;

public class AssociateAddress extends EC2Request
{
    public AssociateAddress(Signer signer, String instanceId, String publicIp, boolean associate)
    {
        super(signer);
        setQueryParam("Action", "AssociateAddress");
        setQueryParam("InstanceId", instanceId);
        setQueryParam("PublicIp", publicIp);
    }

    public void call() throws IOException
    {
        // Nothing is parsed from the response, and the validate call is the only check on the
        // outcome.
        sendWithRetry().validate();
    }
}
