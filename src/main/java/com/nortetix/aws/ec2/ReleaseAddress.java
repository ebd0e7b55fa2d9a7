/*
 * Sends one ReleaseAddress request for a single address; call returns nothing, so a caller sees
 * failure only as an exception from sending or validating.
 */
package com.nortetix.aws.ec2;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;

import java.io.IOException;

public class ReleaseAddress extends EC2Request {
	
	public ReleaseAddress(Signer signer, boolean vpc, String addressIdentifier) {
		super(signer);
		setQueryParam("Action", "ReleaseAddress");
		// With vpc true the identifier is sent as AllocationId, with false as PublicIp.
		setQueryParam(vpc ? "AllocationId" : "PublicIp", addressIdentifier);
	}
	
	public void call() throws IOException {
		AwsResult result = sendWithRetry();
		result.validate();
	}
	
}
