package com.nortetix.aws.ec2;

import com.nortetix.aws.Signer;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Creates a route in a route table within a VPC.
 */
public class CreateRoute extends EC2Request
{
    /**
     * @param destinationCidrBlock The CIDR address block used for the destination match.
     * @param routeTableId         The ID of the route table for the route.
     */
    public CreateRoute(Signer signer, @NotNull String destinationCidrBlock, @NotNull String routeTableId)
    {
        super(signer);
        setQueryParam("Action", "CreateRoute");
        setQueryParam("DestinationCidrBlock", destinationCidrBlock);
        setQueryParam("RouteTableId", routeTableId);
    }

    /**
     * With true, the service only checks permissions and creates no route.
     */
    public CreateRoute setDryRun(boolean dryRun)
    {
        setQueryParam("DryRun", String.valueOf(dryRun));
        return this;
    }

    /**
     * The ID of an Internet gateway attached to your VPC.
     */
    public CreateRoute setGateWayId(String gateWayId)
    {
        // The method name reads GateWay, but the query key must stay GatewayId.
        setQueryParam("GatewayId", gateWayId);
        return this;
    }


    /**
     * The ID of a NAT instance in your VPC.
     */
    public CreateRoute setInstanceId(String instanceId)
    {
        setQueryParam("InstanceId", instanceId);
        return this;
    }

    /**
     * The ID of a network interface.
     */
    public CreateRoute setNetworkInterfaceId(String networkInterfaceId)
    {
        setQueryParam("NetworkInterfaceId", networkInterfaceId);
        return this;
    }

    /**
     * The ID of a VPC peering connection.
     */
    public CreateRoute setVpcPeeringConnectionId(String vpcPeeringConnectionId)
    {
        setQueryParam("VpcPeeringConnectionId", vpcPeeringConnectionId);
        return this;
    }

    /**
     * Returns nothing. Any rejection, including a bad target, comes back through validate().
     */
    public void call() throws IOException
    {
        sendWithRetry().validate();
    }
}
