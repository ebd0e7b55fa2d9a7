/*
 * Reads one private address entry from a DOM item element into final fields that the getters and
 * toString expose unchanged; NetworkInterface builds one of these for each item under its
 * privateIpAddressesSet.
 */
package com.nortetix.aws.ec2;

import com.nortetix.xml.DomUtils;

import org.w3c.dom.Element;

public class PrivateIpAddress {
	private final String privateIpAddress;
	private final Boolean primary;
	private final String publicIp;
	private final String publicDnsName;
	private final String ipOwnerId;
	
	public PrivateIpAddress(Element xml) {
		privateIpAddress = DomUtils.getChildText(xml, "privateIpAddress");
		// Only "true" in any letter case makes primary TRUE; other or absent text gives FALSE,
		// never null.
		primary = Boolean.valueOf(DomUtils.getChildText(xml, "primary"));
		// The three public address fields are read through getRecursiveChildText, unlike the two
		// fields above, which use getChildText.
		publicIp = DomUtils.getRecursiveChildText(xml, "publicIp");
		publicDnsName = DomUtils.getRecursiveChildText(xml, "publicDnsName");
		ipOwnerId = DomUtils.getRecursiveChildText(xml, "ipOwnerId");
	}
	
	public String getPrivateIpAddress() {
		return privateIpAddress;
	}
	
	public Boolean getPrimary() {
		return primary;
	}
	
	public String getPublicIp() {
		return publicIp;
	}
	
	public String getPublicDnsName() {
		return publicDnsName;
	}
	
	public String getIpOwnerId() {
		return ipOwnerId;
	}
	
	@Override
	public String
	toString() {
		return "PrivateIpAddress{" +
				"privateIpAddress='" + privateIpAddress + '\'' +
				", primary=" + primary +
				", publicIp='" + publicIp + '\'' +
				", publicDnsName='" + publicDnsName + '\'' +
				", ipOwnerId='" + ipOwnerId + '\'' +
				'}';
	}
}
