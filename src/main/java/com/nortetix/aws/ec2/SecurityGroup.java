/*
 * Captures one security group from a DOM element of an EC2 response: owner, group ID, name,
 * description and VPC ID are read as child text once in the package-private constructor, so only
 * code in this package creates these, and the getters and toString return the stored values.
 */
package com.nortetix.aws.ec2;

import com.nortetix.xml.DomUtils;

import org.w3c.dom.Element;

public class SecurityGroup {
	private final String ownerId;
	private final String groupId;
	private final String groupName;
	private final String groupDescription;
	private final String vpcId;
	
	SecurityGroup(Element xml) {
		ownerId = DomUtils.getChildText(xml, "ownerId");
		groupId = DomUtils.getChildText(xml, "groupId");
		groupName = DomUtils.getChildText(xml, "groupName");
		groupDescription = DomUtils.getChildText(xml, "groupDescription");
		vpcId = DomUtils.getChildText(xml, "vpcId");
	}
	
	public String getOwnerId() {
		return ownerId;
	}
	
	public String getGroupId() {
		return groupId;
	}
	
	public String getGroupName() {
		return groupName;
	}
	
	public String getGroupDescription() {
		return groupDescription;
	}
	
	public String getVpcId() {
		return vpcId;
	}
	
	@Override
	public String
	toString() {
		return "SecurityGroup{" +
				"ownerId='" + ownerId + '\'' +
				", groupId='" + groupId + '\'' +
				", groupName='" + groupName + '\'' +
				", groupDescription='" + groupDescription + '\'' +
				", vpcId='" + vpcId + '\'' +
				'}';
	}
}
