package com.nortetix.aws.ec2;

import com.nortetix.xml.DomUtils;

import org.w3c.dom.Element;

public class Vpc {
    private final String vpcId;
    private final String cidrBlock;
    private final boolean isDefault;

    Vpc(Element item) {
        vpcId = DomUtils.getChildText(item, "vpcId");
        cidrBlock = DomUtils.getChildText(item, "cidrBlock");
        isDefault = Boolean.valueOf(DomUtils.getChildText(item, "isDefault"));
    }

    public String getVpcId() {
        return vpcId;
    }

    public String getCidrBlock() {
        return cidrBlock;
    }

    public boolean isDefault() {
        return isDefault;
    }

    @Override
    public String toString() {
        return "Vpc{vpcId='" + vpcId + "', cidrBlock='" + cidrBlock + "', isDefault=" + isDefault + '}';
    }
}
