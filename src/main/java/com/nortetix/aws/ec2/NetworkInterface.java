/*
 * Builds a read-only view of one network interface from a DOM element of an EC2 response. The
 * constructor reads each child element's text once into final fields, and the getters and toString
 * only read those fields back. The nested address list is built by handing each item element under
 * privateIpAddressesSet to PrivateIpAddress, so that class decides how each address entry is read.
 */
package com.nortetix.aws.ec2;

import com.nortetix.xml.DomUtils;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

public class NetworkInterface {
	private final String networkInterfaceId;
	private final String subnetId;
	private final String vpcId;
	private final String description;
	private final String ownerId;
	private final String status;
	private final String macAddress;
	private final String primaryPrivateIpAddress;
	private final Boolean sourceDestCheck;
	private final List<PrivateIpAddress> privateIpAddresses;
	
	NetworkInterface(Element item) {
		networkInterfaceId = DomUtils.getChildText(item, "networkInterfaceId");
		subnetId = DomUtils.getChildText(item, "subnetId");
		vpcId = DomUtils.getChildText(item, "vpcId");
		description = DomUtils.getChildText(item, "description");
		ownerId = DomUtils.getChildText(item, "ownerId");
		status = DomUtils.getChildText(item, "status");
		macAddress = DomUtils.getChildText(item, "macAddress");
		// The interface's own privateIpAddress child is kept as the primary address, separate from
		// the entries collected in privateIpAddresses.
		primaryPrivateIpAddress = DomUtils.getChildText(item, "privateIpAddress");
		// Boolean.valueOf yields TRUE only for "true" in any letter case; any other text,
		// including a missing value, gives FALSE, so this field is never null.
		sourceDestCheck = Boolean.valueOf(DomUtils.getChildText(item, "sourceDestCheck"));
		// getElementsByTagName searches all descendants, not only direct children, and item(0)
		// takes the first match in document order, or null when there is none.
		Element privateIpAddressesSet = (Element) item.getElementsByTagName("privateIpAddressesSet").item(0);
		Iterable<Element> items = DomUtils.getChildElements(privateIpAddressesSet, "item");
		// Entries are appended as the loop meets them, so the list keeps the order of the item
		// elements.
		privateIpAddresses = new LinkedList<>();
		for (Element element : items) {
			privateIpAddresses.add(new PrivateIpAddress(element));
		}
	}
	
	public String getNetworkInterfaceId() {
		return networkInterfaceId;
	}
	
	public String getSubnetId() {
		return subnetId;
	}
	
	public String getVpcId() {
		return vpcId;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getOwnerId() {
		return ownerId;
	}
	
	public String getStatus() {
		return status;
	}
	
	public String getMacAddress() {
		return macAddress;
	}
	
	public String getPrimaryPrivateIpAddress() {
		return primaryPrivateIpAddress;
	}
	
	public Boolean getSourceDestCheck() {
		return sourceDestCheck;
	}
	
	public List<PrivateIpAddress> getPrivateIpAddresses() {
		return privateIpAddresses;
	}
	
	@Override
	public String
	toString() {
		return "NetworkInterface{" +
				"networkInterfaceId='" + networkInterfaceId + '\'' +
				", subnetId='" + subnetId + '\'' +
				", vpcId='" + vpcId + '\'' +
				", description='" + description + '\'' +
				", ownerId='" + ownerId + '\'' +
				", status='" + status + '\'' +
				", macAddress='" + macAddress + '\'' +
				", primaryPrivateIpAddress='" + primaryPrivateIpAddress + '\'' +
				", sourceDestCheck=" + sourceDestCheck +
				", privateIpAddresses=" + privateIpAddresses +
				'}';
	}
	
}
