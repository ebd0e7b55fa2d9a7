/*
 * Builds and sends an EC2 RunInstances request. The constructor sets the action, image, a fresh
 * client token, default counts of one and the instance type, and chained setters add further query
 * parameters before call is invoked. A counter gives numbered parameters such as SecurityGroupId.1
 * and SecurityGroupId.2 their indices, and the vpc flag fixed at construction gates options that
 * need a subnet. call sends the request inside a Retry keyed on IAM instance profile errors, then
 * turns each element under instancesSet in the response into an Instance.
 */
package com.nortetix.aws.ec2;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.AWSRuntimeException;
import com.nortetix.shared.CallableWithRetry;
import com.nortetix.shared.Retry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RunInstances extends EC2Request {
	/**
	 * Counts security groups added so far; it is pre-incremented before use, so numbering starts
	 * at 1.
	 */
	private int securityGroupCount = 0;
	private int networkInterfaceCount = 0;
	/**
	 * True only when a subnet ID was given to the constructor; it decides whether t2 types and
	 * setPrivateIpAddress are accepted.
	 */
	private final boolean vpc;
	
	public RunInstances(@NotNull Signer signer, @NotNull String imageId, @NotNull String instanceType,
				@Nullable String vpcSubnetId) {
		super(signer);
		setQueryParam("Action", "RunInstances");
		setQueryParam("ImageId", imageId);
		// One random token per request object, set once here, so resending this same object reuses
		// it, which EC2 uses to treat the repeats as one launch.
		setQueryParam("ClientToken", UUID.randomUUID().toString());
		// Defaults to exactly one instance; setInstanceCounts can widen the range later.
		setInstanceCounts(1, 1);
		if (vpcSubnetId == null) {
			vpc = false;
		} else {
			vpc = true;
			setQueryParam("SubnetId", vpcSubnetId);
		}
		// Lowercasing first means both the sent value and the t2 check see, for example,
		// "T2.micro" as "t2.micro", which is rejected when no subnet was given.
		instanceType = instanceType.toLowerCase();
		setQueryParam("InstanceType", instanceType);
		// The throw comes after parameters have been set, but because the constructor fails no
		// object reaches the caller.
		if (!vpc && instanceType.startsWith("t2")) {
			throw new IllegalArgumentException("The " + instanceType + " instance type is only valid for VPC subnets. Try again with a different instance type, or with a vpcSubnetId parameter.");
		}
	
		
	}
	
	public RunInstances setInstanceCounts(int min, int max) {
		setQueryParam("MinCount", String.valueOf(min));
		setQueryParam("MaxCount", String.valueOf(max));
		return this;
	}
	
	public RunInstances setKeyName(String keyPairName) {
		setQueryParam("KeyName", keyPairName);
		return this;
	}
	
	public RunInstances setMonitoring(boolean monitoring) {
		setQueryParam("Monitoring.Enabled", String.valueOf(monitoring));
		return this;
	}
	
	public RunInstances setAvailabilityZone(String availabilityZone) {
		setQueryParam("Placement.AvailabilityZone", availabilityZone);
		return this;
	}
	
	public RunInstances setPlacementGroupName(String placementGroupName) {
		setQueryParam("Placement.GroupName", placementGroupName);
		return this;
	}
	
	/**
	 * @param dedicatedTenancy true for a tenancy of "dedicated", and false for "default"
	 */
	public RunInstances setDedicatedTenancy(boolean dedicatedTenancy) {
		setQueryParam("Placement.Tenancy", dedicatedTenancy ? "dedicated" : "default");
		return this;
	}
	
	/**
	 * Adds one more security group ID to the request.
	 */
	public RunInstances addSecurityGroupId(String securityGroupId) {
		// Pre-increment: the first call writes SecurityGroupId.1, the second SecurityGroupId.2.
		setQueryParam("SecurityGroupId." + ++securityGroupCount, securityGroupId);
		return this;
	}
	
	/**
	 * Set to true to enable accidental termination protection.
	 */
	public RunInstances setAccidentalTerminationProtection(boolean accidentalTerminationProtection) {
		setQueryParam("DisableApiTermination", String.valueOf(accidentalTerminationProtection));
		return this;
	}
	
	public RunInstances setEbsOptimized(boolean ebsOptimized) {
		setQueryParam("EbsOptimized", String.valueOf(ebsOptimized));
		return this;
	}
	
	/**
	 * The Amazon Resource Name (ARN) of the instance profile.
	 */
	public RunInstances setIamInstanceProfileArn(String iamInstanceProfileArn) {
		setQueryParam("IamInstanceProfile.Arn", iamInstanceProfileArn);
		return this;
	}
	
	/**
	 * The name of the instance profile.
	 */
	public RunInstances setIamInstanceProfileName(String iamInstanceProfileName) {
		setQueryParam("IamInstanceProfile.Name", iamInstanceProfileName);
		return this;
	}
	
	/**
	 * Indicates whether an instance stops or terminates when you initiate shutdown from the instance.
	 */
	public RunInstances setTerminateOnShutdown(boolean terminateOnShutdown) {
		setQueryParam("InstanceInitiatedShutdownBehavior", terminateOnShutdown ? "terminate" : "stop");
		return this;
	}
	
	public RunInstances
	addNetworkInterface(NetworkInterface networkInterface) {
		++networkInterfaceCount;
		throw new AbstractMethodError("This feature has not been implemented yet.");
	}
	
	public RunInstances setPrivateIpAddress(String privateIpAddress) {
		// Checked before the parameter is set, so a request without a subnet never carries
		// PrivateIpAddress.
		if (!vpc) throw new IllegalStateException("This is only applicable to VPC instances");
		setQueryParam("PrivateIpAddress", privateIpAddress);
		return this;
	}
	
	public List<Instance> call() throws IOException {
		// Retries only on the IAM instance profile errors matched below
		AwsResult awsResult = new Retry<AwsResult,AWSRuntimeException>(4, 1000){
			@Override
			protected boolean shouldRetry(AWSRuntimeException e) {
				// Lowercasing makes the match ignore case, so "Invalid IAM Instance Profile name"
				// still triggers a retry.
				String msg = e.getMessage().toLowerCase();
				return msg.contains("has no associated iam roles") || msg.contains("invalid iam instance profile name");
			}
		}.doTask(new
			CallableWithRetry<AwsResult>() {
				@Override
				public AwsResult call(int whichAttempt, int maxAttempts) throws Exception {
					// Validation sits inside the task, so any exception it throws happens within
					// the retried work rather than after it.
					AwsResult awsResult = sendWithRetry();
					awsResult.validate();
					return awsResult;
				}
			}, AWSRuntimeException.class);
		Element instancesSet = (Element) awsResult.getDocument().getElementsByTagName("instancesSet").item(0);
		// A response without an instancesSet element gives an empty list instead of an error.
		if (instancesSet == null) return Collections.emptyList();
		NodeList nodes = instancesSet.getChildNodes();
		// The child count is only an upper bound, since whitespace text nodes are children too.
		List<Instance> result = new ArrayList<>(nodes.getLength());
		for (int n = 0; n < nodes.getLength(); n++) {
			// Skips non-element children such as whitespace text between the item elements.
			if (! (nodes.item(n) instanceof Element)) continue;
			result.add(new Instance((Element) nodes.item(n)));
		}
		return result;
	}
}
