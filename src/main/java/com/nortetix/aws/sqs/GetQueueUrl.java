package com.nortetix.aws.sqs;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.QueueDoesNotExistException;

import java.io.IOException;

import org.w3c.dom.Document;

/**
 * Implements GetQueueUrl from the AWS SQS REST API.
 */
public class GetQueueUrl extends SQSRequest
{
	/**
	 * Constructor. Builds the HTTP request object.
	 *
	 * @param signer the signer to use, or null to make anonymous calls
	 * @param encrypt use an encrypted (SSL) connection
	 * @param queueName the name of the queue
	 */
	public GetQueueUrl(Signer signer, boolean encrypt, String queueName)
	{
		// No queue URL is given because the lookup is by name.
		super(signer, encrypt);

		setQueryParam("Action", "GetQueueUrl");
		setQueryParam("QueueName", queueName);
	}

	/**
	 * Set the owner of the queue.
	 *
	 * @param accountId the account number
	 * @return this
	 */
	public GetQueueUrl setQueueOwnerAWSAccountId(String accountId)
	{
		// This is only needed for a queue owned by another account.
		setQueryParam("QueueOwnerAWSAccountId", accountId);

		return this;
	}

	/**
	 * Call the API and return the response.
	 *
	 * @throws IOException if the AWS request failed for some reason
	 */
	public String call() throws IOException, QueueDoesNotExistException
	{
		AwsResult result = sendWithRetry();
		// This check runs before validate(), so a missing queue raises QueueDoesNotExistException
		// instead of the general error.
		QueueDoesNotExistException.check(result);
		result.validate();
		Document doc = result.getDocument();

		// Returns the text of the first QueueUrl element.
		return doc.getElementsByTagName("QueueUrl").item(0).getTextContent();
	}
}
