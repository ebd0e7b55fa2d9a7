/*
 * Holds the internetGatewayId text read from one gateway element; it is fixed at construction, and
 * toString shows only that id.
 */
package com.nortetix.aws.ec2;

import com.nortetix.xml.DomUtils;

import org.w3c.dom.Element;

public class InternetGateway {

    private final String internetGatewayId;

    public InternetGateway(Element xml) {
        internetGatewayId = DomUtils.getChildText(xml, "internetGatewayId");
    }

    public String getInternetGatewayId() {
        return internetGatewayId;
    }

    @Override
    public String toString() {
        return "InternetGateway{" +
                "internetGatewayId='" + internetGatewayId + '\'' +
                '}';
    }
}
