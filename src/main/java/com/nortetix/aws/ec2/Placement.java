/*
 * Holds where an instance is placed, as read from a DOM element: availability zone, placement
 * group name and tenancy are copied as text from same-named children at construction, then only
 * read by the getters and toString.
 */
package com.nortetix.aws.ec2;

import com.nortetix.xml.DomUtils;

import org.w3c.dom.Element;

public class Placement {
	private final String availabilityZone;
	private final String groupName;
	private final String tenancy;
	
	Placement(Element xml) {
		availabilityZone = DomUtils.getChildText(xml, "availabilityZone");
		groupName = DomUtils.getChildText(xml, "groupName");
		tenancy = DomUtils.getChildText(xml, "tenancy");
	}
	
	public String getAvailabilityZone() {
		return availabilityZone;
	}
	
	public String getGroupName() {
		return groupName;
	}
	
	public String getTenancy() {
		return tenancy;
	}
	
	@Override
	public String
	toString() {
		return "Placement{" +
				"availabilityZone='" + availabilityZone + '\'' +
				", groupName='" + groupName + '\'' +
				", tenancy='" + tenancy + '\'' +
				'}';
	}
}
