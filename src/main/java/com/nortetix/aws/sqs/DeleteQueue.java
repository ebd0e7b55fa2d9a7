package com.nortetix.aws.sqs;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Implements DeleteQueue from the AWS SQS REST API.
 */
public class DeleteQueue extends SQSRequest
{
	/**
	 * Constructor. Builds the HTTP request object.
	 *
	 * @param signer the signer to use, or null to make anonymous calls
	 * @param encrypt use an encrypted (SSL) connection
	 * @param queueToDelete the URL of the queue to be deleted
	 */
	public DeleteQueue(Signer signer, boolean encrypt, @NotNull String queueToDelete)
	{
		// The queue URL passed up selects the queue, so only Action is needed here.
		super(signer, encrypt, queueToDelete);

		setQueryParam("Action", "DeleteQueue");
	}

	/**
	 * Call the API and return the response.
	 *
	 * @throws IOException if the AWS request failed for some reason
	 */
	public void call() throws IOException
	{
		AwsResult result = sendWithRetry();
		// Success returns nothing; validate() raises for error responses.
		result.validate();
	}
}
