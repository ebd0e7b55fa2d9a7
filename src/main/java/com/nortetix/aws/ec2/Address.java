/*
 * Holds one elastic IP address record taken from an EC2 XML response element. The package-private
 * constructor copies eight named child texts into final fields once. The getters then return those
 * values unchanged, so an instance is read-only after it is built. AllocateAddress builds it from
 * the response's root element.
 */
package com.nortetix.aws.ec2;

import com.nortetix.xml.DomUtils;

import org.w3c.dom.Element;

public class Address
{
    private final String publicIp;
    private final String domain;
    private final String allocationId;
    private final String instanceId;
    private final String associationId;
    private final String networkInterfaceId;
    private final String networkInterfaceOwnerId;
    private final String privateIpAddress;

    /**
     * Each field is looked up by its exact child element name, and whatever DomUtils.getChildText
     * yields for that name is stored as is. A change to one tag name therefore affects only that
     * one field.
     */
    Address(Element xml)
    {
        publicIp = DomUtils.getChildText(xml, "publicIp");
        domain = DomUtils.getChildText(xml, "domain");
        allocationId = DomUtils.getChildText(xml, "allocationId");
        instanceId = DomUtils.getChildText(xml, "instanceId");
        associationId = DomUtils.getChildText(xml, "associationId");
        networkInterfaceId = DomUtils.getChildText(xml, "networkInterfaceId");
        networkInterfaceOwnerId = DomUtils.getChildText(xml, "networkInterfaceOwnerId");
        privateIpAddress = DomUtils.getChildText(xml, "privateIpAddress");
    }

    public String getPublicIp()
    {
        return publicIp;
    }

    public String getDomain()
    {
        return domain;
    }

    public String getAllocationId()
    {
        return allocationId;
    }

    public String getInstanceId()
    {
        return instanceId;
    }

    public String getAssociationId()
    {
        return associationId;
    }

    public String getNetworkInterfaceId()
    {
        return networkInterfaceId;
    }

    public String getNetworkInterfaceOwnerId()
    {
        return networkInterfaceOwnerId;
    }

    public String getPrivateIpAddress()
    {
        return privateIpAddress;
    }

    @Override
    public String toString()
    {
        // Lists all eight fields in declaration order, each inside single quotes. String
        // concatenation renders a null field as the text null inside the quotes.
        return "Address{" +
                "publicIp='" + publicIp + '\'' +
                ", domain='" + domain + '\'' +
                ", allocationId='" + allocationId + '\'' +
                ", instanceId='" + instanceId + '\'' +
                ", associationId='" + associationId + '\'' +
                ", networkInterfaceId='" + networkInterfaceId + '\'' +
                ", networkInterfaceOwnerId='" + networkInterfaceOwnerId + '\'' +
                ", privateIpAddress='" + privateIpAddress + '\'' +
                '}';
    }
}
