/*
 * Wraps one route table element from an EC2 response, keeping only its route table ID and VPC ID
 * as text read at construction; the getters and toString just return those two values.
 */
package com.nortetix.aws.ec2;

import com.nortetix.xml.DomUtils;

import org.w3c.dom.Element;

public class RouteTable {
    private final String routeTableId;
    private final String vpcId;

    public RouteTable(Element item) {
        routeTableId = DomUtils.getChildText(item, "routeTableId");
        vpcId = DomUtils.getChildText(item, "vpcId");
    }

    public String getRouteTableId() {
        return routeTableId;
    }

    public String getVpcId() {
        return vpcId;
    }

    @Override
    public String toString() {
        return "RouteTable{" +
                "routeTableId='" + routeTableId + '\'' +
                ", vpcId='" + vpcId + '\'' +
                '}';
    }
}
