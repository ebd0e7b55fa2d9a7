/*
 * Reads one SimpleDB item's attributes, optionally limited to named ones, and returns them as a
 * MultiMap with the item name included under "ItemName".
 */
package com.nortetix.aws.simpledb;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.NoSuchDomainException;
import com.nortetix.data.MultiMap;
import com.nortetix.xml.DomUtils;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import org.w3c.dom.Element;

public class GetAttributesRequest extends SimpleDbRequest {

	public GetAttributesRequest(Signer signer, boolean encrypt, String domain, String itemName, boolean consistentRead) {
		super(signer, encrypt);
		setQueryParam("Action", "GetAttributes");
		setQueryParam("DomainName", domain);
		setQueryParam("ConsistentRead", String.valueOf(consistentRead));
		setQueryParam("ItemName", itemName);
	}

	public GetAttributesRequest setAttributes(String... attributeNames) {
		int index = 0;
		// Names are numbered from 0: AttributeName.0, AttributeName.1, and so on.
		for (String name : attributeNames) setQueryParam("AttributeName." + index++, name);
		return this;

	}

	public Optional<MultiMap<String, String>> call() throws IOException, NoSuchDomainException {
		AwsResult awsResult = sendWithRetry();
		awsResult.validate();
		MultiMap<String, String> result = new MultiMap<String, String>();
		Map<String, String> queryParams = getQueryParams();
		// The item name is taken from the request's own parameters, not read from the response.
		result.addValue("ItemName", queryParams.get("ItemName"));
		Iterable<Element> childElements = DomUtils.getChildElements(awsResult.getDocument().getElementsByTagName("GetAttributesResult").item(0), "Attribute");
		// An item with no attributes yields Optional.empty, and the map already holding ItemName
		// is dropped.
		if (childElements.iterator().hasNext()) {
			for (Element attributeResult : childElements) {
				// Each Attribute element is read from its first Name child and its first Value
				// child.
				String name = attributeResult.getElementsByTagName("Name").item(0).getTextContent();
				String value = attributeResult.getElementsByTagName("Value").item(0).getTextContent();
				result.addValue(name, value);
			}
			return Optional.of(result);
		}
		return Optional.empty();
	}
}
