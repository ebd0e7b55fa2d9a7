package com.nortetix.aws.sns;

import com.nortetix.aws.Region;
import com.nortetix.aws.Signer;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Implements Publish from the AWS SNS REST API.
 */
public class Publish extends SnsRequest
{
	/**
	 * Constructor. Builds the HTTP request object.
	 *
	 * @param signer the signer to use, or null to make anonymous calls
	 * @param encrypt true if the call should be encrypted (SSL)
	 * @param message the message to send
	 * @param json true if the message is specified in JSON format
	 * @param topicArn the ARN of the topic
	 */
	public Publish(Signer signer, boolean encrypt, @NotNull String message, boolean json, String topicArn)
	{
		super(signer, encrypt);

		setQueryParam("Action", "Publish");
		// The message body is sent as a post parameter, while the other values are query
		// parameters.
		setPostParam("Message", message);
		if (json)
		{
			setQueryParam("MessageStructure", "json");
		}
		setQueryParam("TopicArn", topicArn);

		// Set region to match the topic
		String[] arnSections = topicArn.split(":", -1);
		setRegion(Region.getRegionByCode(arnSections[3]));
	}

	/**
	 * Set the subject of this message.
	 * @param subject the subject
	 * @return this object
	 */
	public Publish setSubject(String subject)
	{
		setQueryParam("Subject", subject);
		return this;
	}

	public void call() throws IOException
	{
		sendWithRetry().validate();
	}
}
