package com.nortetix.aws.sqs;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.QueueAlreadyExistsException;

import java.io.IOException;

import org.w3c.dom.Document;

/**
 * Implements CreateQueue from the AWS SQS REST API.
 */
public class CreateQueue extends SQSRequest
{
	/**
	 * Each attribute takes the next 1-based index, shared by its name and value.
	 */
	private int attributeCount = 0;

	/**
	 * Constructor. Builds the HTTP request object.
	 *
	 * @param signer the signer to use, or null to make anonymous calls
	 * @param encrypt use an encrypted (SSL) connection
	 * @param queueName the name of the queue
	 */
	public CreateQueue(Signer signer, boolean encrypt, String queueName)
	{
		// No queue URL is given because the queue is identified by name and its URL is what the
		// call returns.
		super(signer, encrypt);

		setQueryParam("Action", "CreateQueue");
		setQueryParam("QueueName", queueName);
	}

	/**
	 * Set the delivery delay for all messages in the queue.
	 *
	 * @param delaySeconds the delay in seconds for which the delivery of all messages in the queue is delayed
	 * @return this
	 */
	public CreateQueue setDelaySeconds(int delaySeconds)
	{
		int index = ++attributeCount;
		setQueryParam("Attribute." + index + ".Name", "DelaySeconds");
		// The attribute value is sent as the decimal string of the argument, e.g. 30 becomes "30".
		setQueryParam("Attribute." + index + ".Value", String.valueOf(delaySeconds));

		return this;
	}

	/**
	 * Set the maximum message size.
	 *
	 * @param maximumMessageSize the limit in bytes for a message
	 * @return this
	 */
	public CreateQueue setMaximumMessageSize(int maximumMessageSize)
	{
		int index = ++attributeCount;
		setQueryParam("Attribute." + index + ".Name", "MaximumMessageSize");
		setQueryParam("Attribute." + index + ".Value", String.valueOf(maximumMessageSize));

		return this;
	}

	/**
	 * Set the message retention period.
	 *
	 * @param messageRetentionPeriod the length of time, in seconds, for which Amazon SQS will retain
	 * a message
	 * @return this
	 */
	public CreateQueue setMessageRetentionPeriodSeconds(int messageRetentionPeriod)
	{
		int index = ++attributeCount;
		setQueryParam("Attribute." + index + ".Name", "MessageRetentionPeriod");
		setQueryParam("Attribute." + index + ".Value", String.valueOf(messageRetentionPeriod));

		return this;
	}

	/**
	 * Set the queue's policy.
	 *
	 * @param policyDocument the queue's policy
	 * @return this
	 */
	public CreateQueue setPolicy(String policyDocument)
	{
		int index = ++attributeCount;
		setQueryParam("Attribute." + index + ".Name", "Policy");
		// The policy value goes in the post body, while its attribute name stays a query
		// parameter.
		setPostParam("Attribute." + index + ".Value", policyDocument);

		return this;
	}

	/**
	 * Set the receive message wait time.
	 *
	 * @param receiveMessageWaitTimeSeconds the length of time, in seconds, for which a <code>ReceiveMessage</code>
	 * action waits for a message to arrive
	 * @return this
	 */
	public CreateQueue setReceiveMessageWaitTimeSeconds(int receiveMessageWaitTimeSeconds)
	{
		int index = ++attributeCount;
		setQueryParam("Attribute." + index + ".Name", "ReceiveMessageWaitTimeSeconds");
		setQueryParam("Attribute." + index + ".Value", String.valueOf(receiveMessageWaitTimeSeconds));

		return this;
	}

	/**
	 * Set the visibility timeout.
	 *
	 * @param visibilityTimeount the number of seconds; after a message is delivered to a consumer,
	 * it is hidden from view for <code>visibilityTimeount</code> seconds
	 * @return this
	 */
	public CreateQueue setVisibilityTimeoutSeconds(int visibilityTimeount)
	{
		int index = ++attributeCount;
		setQueryParam("Attribute." + index + ".Name", "VisibilityTimeout");
		setQueryParam("Attribute." + index + ".Value", String.valueOf(visibilityTimeount));

		return this;
	}

	/**
	 * Call the API and return the response.
	 *
	 * @return the URL of the queue
	 * @throws IOException if the AWS request failed for some reason
	 * @throws QueueAlreadyExistsException there is already a queue with the given name
	 */
	public String call() throws IOException, QueueAlreadyExistsException
	{
		AwsResult result = sendWithRetry();
		// This check runs before validate(), so an existing queue raises
		// QueueAlreadyExistsException rather than the general error from validate().
		QueueAlreadyExistsException.check(result);
		result.validate();

		Document doc = result.getDocument();
		// Returns the text of the first QueueUrl element.
		return doc.getElementsByTagName("QueueUrl").item(0).getTextContent();
	}
}
