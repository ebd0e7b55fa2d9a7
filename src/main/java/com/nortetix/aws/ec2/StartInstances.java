/*
 * Starts instances through a StartInstances request; each added ID gets the next numbered
 * InstanceId parameter, and call sends the request and validates the result.
 */
package com.nortetix.aws.ec2;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;

import java.io.IOException;

public class StartInstances extends EC2Request {
	private int indexCount = 0;
	
	public StartInstances(Signer signer) {
		super(signer);
		setQueryParam("Action", "StartInstances");
	}
	
	public StartInstances(Signer signer, String instanceId) {
		this(signer);
		addInstanceId(instanceId);
	}
	
	public StartInstances addInstanceId(String instanceId) {
		// Pre-increment numbers the IDs from 1: InstanceId.1, InstanceId.2 and so on.
		setQueryParam("InstanceId." + ++indexCount, instanceId);
		return this;
	}
	
	public void call() throws IOException {
		AwsResult awsResult = sendWithRetry();
		awsResult.validate();
	}
	
}
