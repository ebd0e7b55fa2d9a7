package com.nortetix.aws.sns;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;

/**
 * Implements CreateTopic from the AWS SNS REST API.
 */
public class CreateTopic extends SnsRequest
{
	/**
	 * Constructor. Builds the HTTP request object.
	 *
	 * @param signer the signer to use, or null to make anonymous calls
	 * @param encrypt true if the call should be encrypted (SSL)
	 * @param name the name of the topic to be created
	 */
	public CreateTopic(Signer signer, boolean encrypt, @NotNull String name)
	{
		super(signer, encrypt);

		// Action selects the SNS operation and Name is the topic name, sent exactly as given.
		setQueryParam("Action", "CreateTopic");
		setQueryParam("Name", name);
	}

	public String call() throws IOException
	{
		AwsResult result = sendWithRetry();
		// validate() runs before the document is read, so an error response throws here instead of
		// failing the TopicArn lookup.
		result.validate();

		Document doc = result.getDocument();
		return doc.getElementsByTagName("TopicArn").item(0).getTextContent();
	}
}
