/*
 * Reads one subnet element from an EC2 response into final fields: text values are kept as they
 * are, the free address count is parsed to an int, and two flags become booleans. All parsing
 * happens in the package-private constructor; the getters and toString only return stored values.
 */
package com.nortetix.aws.ec2;

import com.nortetix.xml.DomUtils;

import org.w3c.dom.Element;

public class Subnet {
    private final String subnetId;
    private final String state;
    private final String vpcId;
    private final String cidrBlock;
    private final int availableIpAddressCount;
    private final String availabilityZone;
    private final boolean defaultForAvailabilityZone;
    private final Boolean mapPublicIpOnLaunch;

    Subnet(Element item) {
        subnetId = DomUtils.getChildText(item, "subnetId");
        state = DomUtils.getChildText(item, "state");
        vpcId = DomUtils.getChildText(item, "vpcId");
        cidrBlock = DomUtils.getChildText(item, "cidrBlock");
        // Integer.valueOf returns a boxed value that is unboxed into the int field; text that is
        // not a decimal integer throws NumberFormatException and aborts construction.
        availableIpAddressCount = Integer.valueOf(DomUtils.getChildText(item, "availableIpAddressCount"));
        availabilityZone = DomUtils.getChildText(item, "availabilityZone");
        // The response element is named defaultForAz; only "true" in any letter case yields true.
        defaultForAvailabilityZone = Boolean.valueOf(DomUtils.getChildText(item, "defaultForAz"));
        // Boolean.valueOf never returns null, so this Boolean field holds TRUE or FALSE, with
        // FALSE for missing text as well.
        mapPublicIpOnLaunch = Boolean.valueOf(DomUtils.getChildText(item, "mapPublicIpOnLaunch"));
    }

    public String getSubnetId() {
        return subnetId;
    }

    public String getState() {
        return state;
    }

    public String getVpcId() {
        return vpcId;
    }

    public String getCidrBlock() {
        return cidrBlock;
    }

    public int getAvailableIpAddressCount() {
        return availableIpAddressCount;
    }

    public String getAvailabilityZone() {
        return availabilityZone;
    }

    public boolean isDefaultForAvailabilityZone() {
        return defaultForAvailabilityZone;
    }

    public Boolean getMapPublicIpOnLaunch() {
        return mapPublicIpOnLaunch;
    }


    @Override
    public String toString() {
        return "Subnet{" +
                "subnetId='" + subnetId + '\'' +
                ", state='" + state + '\'' +
                ", vpcId='" + vpcId + '\'' +
                ", cidrBlock='" + cidrBlock + '\'' +
                ", availableIpAddressCount=" + availableIpAddressCount +
                ", availabilityZone='" + availabilityZone + '\'' +
                ", defaultForAvailabilityZone=" + defaultForAvailabilityZone +
                ", mapPublicIpOnLaunch=" + mapPublicIpOnLaunch +
                '}';
    }
}
