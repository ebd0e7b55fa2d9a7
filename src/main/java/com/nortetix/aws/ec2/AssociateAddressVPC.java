/*
 * Builds an AssociateAddress request keyed by a VPC allocation ID. Optional setters add instance,
 * network interface, reassociation and private IP parameters, and each returns this for chaining.
 * call sends whatever parameters are set at that moment, so all setters must run before it.
 */
package com.nortetix.aws.ec2;

import com.nortetix.aws.Signer;

import java.io.IOException;

public class AssociateAddressVPC extends EC2Request
{
    /**
     * Uses the same Action as AssociateAddress, but identifies the address by AllocationId instead
     * of PublicIp.
     */
    public AssociateAddressVPC(Signer signer, String allocationId)
    {
        super(signer);
        setQueryParam("Action", "AssociateAddress");
        setQueryParam("AllocationId", allocationId);
    }

    public AssociateAddressVPC setInstanceId(String instanceId)
    {
        setQueryParam("InstanceId", instanceId);
        return this;
    }

    public AssociateAddressVPC setNetworkInterfaceId(String networkInterfaceId)
    {
        setQueryParam("NetworkInterfaceId", networkInterfaceId);
        return this;
    }

    public AssociateAddressVPC setAllowReassociation(boolean allowReassociation)
    {
        // Sent as the text true or false, as produced by String.valueOf.
        setQueryParam("AllowReassociation", String.valueOf(allowReassociation));
        return this;
    }

    public AssociateAddressVPC setPrivateIpAddress(String privateIpAddress)
    {
        setQueryParam("PrivateIpAddress", privateIpAddress);
        return this;
    }

    public void call() throws IOException
    {
        sendWithRetry().validate();
    }
}
