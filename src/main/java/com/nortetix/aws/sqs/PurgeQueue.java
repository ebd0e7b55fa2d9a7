/*
 * Asks the queue at the given URL to delete all its messages, then checks the response for an
 * in-progress purge before the general validation.
 */
package com.nortetix.aws.sqs;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.aws.sqs.exception.PurgeQueueInProgressException;

import java.io.IOException;

public class PurgeQueue extends SQSRequest {
	public PurgeQueue(Signer signer, boolean encrypt, String queueUrl) {
		super(signer, encrypt, queueUrl);
		setQueryParam("Action", "PurgeQueue");
	}

	public void call() throws IOException, PurgeQueueInProgressException {
		AwsResult awsResult = sendWithRetry();
		// Runs before validate so that a purge already running is raised as its own exception
		// type.
		PurgeQueueInProgressException.check(awsResult);
		awsResult.validate();
	}
}
