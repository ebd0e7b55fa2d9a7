/*
 * Sends a TerminateInstances request for the instance IDs added to it, numbering them
 * InstanceId.1, InstanceId.2 and so on; call validates the result and returns nothing.
 */
package com.nortetix.aws.ec2;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;

import java.io.IOException;

public class TerminateInstances extends EC2Request {
	private int instanceCount = 0;
	
	public TerminateInstances(Signer signer) {
		super(signer);
		setQueryParam("Action", "TerminateInstances");
	}
	
	public TerminateInstances(Signer signer, String instanceIdToTerminate) {
		this(signer);
		addInstanceId(instanceIdToTerminate);
	}
	
	public TerminateInstances addInstanceId(String instanceId) {
		// The counter belongs to this request object, so a new request starts again at
		// InstanceId.1.
		setQueryParam("InstanceId." + ++instanceCount, instanceId);
		return this;
	}
	
	public void call() throws IOException {
		AwsResult awsResult = sendWithRetry();
		awsResult.validate();
	}
	
}
