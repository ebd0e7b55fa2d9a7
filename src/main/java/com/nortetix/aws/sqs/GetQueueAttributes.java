package com.nortetix.aws.sqs;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.xml.DomUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements GetQueueAttributes from the AWS SQS REST API.
 */
public class GetQueueAttributes extends SQSRequest
{
	/**
	 * Constructor. Builds the HTTP request object.
	 *
	 * @param signer the signer to use, or null to make anonymous calls
	 * @param encrypt use an encrypted (SSL) connection
	 * @param queueUrl the queue URL
	 */
	public GetQueueAttributes(@Nullable Signer signer, boolean encrypt, String queueUrl)
	{
		super(signer, encrypt, queueUrl);

		setQueryParam("Action", "GetQueueAttributes");
		// "All" asks for every attribute of the queue.
		setQueryParam("AttributeName.1", "All");
	}

	/**
	 * Return the queue attributes as a key/value object.
	 *
	 * @throws IOException if the AWS request failed for some reason
	 */
	public Map<String, String> call() throws IOException
	{
		AwsResult result = sendWithRetry();
		result.validate();

		Node getQueueAttributesResult = result.getDocument()
				.getDocumentElement().getElementsByTagName("GetQueueAttributesResult").item(0);
		// A response without GetQueueAttributesResult yields an empty, immutable map.
		if (getQueueAttributesResult == null)
		{
			return Collections.emptyMap();
		}
		NodeList nodeList = getQueueAttributesResult.getChildNodes();

		Map<String, String> attributes = new HashMap<String, String>(nodeList.getLength());
		for (int n = 0; n < nodeList.getLength(); ++n)
		{
			Node item = nodeList.item(n);
			// Child nodes can include whitespace text, so only elements are read. Each one
			// supplies a Name and a Value, and for a repeated name the last value wins.
			if (item instanceof Element)
			{
				String name = DomUtils.getChildText((Element)item, "Name");
				String value = DomUtils.getChildText((Element)item, "Value");
				attributes.put(name, value);
			}
		}
		return attributes;
	}
}
