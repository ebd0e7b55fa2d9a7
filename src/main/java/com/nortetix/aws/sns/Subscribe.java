package com.nortetix.aws.sns;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;

/**
 * Implements Subscribe from the AWS SNS REST API.
 */
public class Subscribe extends SnsRequest
{
	/**
	 * Constructor. Builds the HTTP request object.
	 *
	 * @param signer the signer to use, or null to make anonymous calls
	 * @param encrypt true if the call should be encrypted (SSL)
	 * @param topicAmazonResourceName the Amazon Resource Name of the topic to subscribe to
	 * @param protocol the protocol (http, https, email, etc.)
	 * @param endpoint the details of the protocol (email, URL, etc.)
	 */
	public Subscribe(Signer signer, boolean encrypt, @NotNull String topicAmazonResourceName,
			@NotNull String protocol, @NotNull String endpoint)
	{
		super(signer, encrypt);

		setQueryParam("Action", "Subscribe");
		setQueryParam("Endpoint", endpoint);
		setQueryParam("Protocol", protocol);
		// All four values are query parameters, and protocol and endpoint are passed through
		// unchecked.
		setQueryParam("TopicArn", topicAmazonResourceName);
	}

	public String call() throws IOException
	{
		AwsResult result = sendWithRetry();
		// validate() raises for error responses before the SubscriptionArn lookup.
		result.validate();

		Document doc = result.getDocument();
		// Returns the text of the first SubscriptionArn element in the response.
		return doc.getElementsByTagName("SubscriptionArn").item(0).getTextContent();
	}
}
