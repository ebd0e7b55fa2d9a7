/*
 * Deletes a SimpleDB item or chosen attributes of it, optionally subject to a condition on one
 * attribute. call reports a failed condition as ConditionalCheckFailedException before general
 * validation.
 */
package com.nortetix.aws.simpledb;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.ConditionalCheckFailedException;

import java.io.IOException;

public class DeleteAttributesRequest extends SimpleDbRequest {

	/**
	 * Zero-based and advanced after each write, so the first attribute is Attribute.0 and the next
	 * is Attribute.1.
	 */
	private int attributeIndex = 0;

	public DeleteAttributesRequest(Signer signer, boolean encrypt, String domain, String itemName) {
		super(signer, encrypt);
		setQueryParam("Action", "DeleteAttributes");
		setQueryParam("DomainName", domain);
		setQueryParam("ItemName", itemName);
	}

	public DeleteAttributesRequest deleteAttribute(String name, String value) {
		setQueryParam("Attribute." + attributeIndex + ".Name", name);
		setQueryParam("Attribute." + attributeIndex + ".Value", value);
		attributeIndex += 1;
		return this;
	}

	public DeleteAttributesRequest deleteAttribute(String name) {
		setQueryParam("Attribute." + attributeIndex + ".Name", name);
		attributeIndex += 1;
		return this;
	}

	/** @param mustExist true if the attribute must exist before this operation can proceed. This will throw an ConditionalCheckFailedException[sic] if the desired value does not exist. */
	@SuppressWarnings("UnusedReturnValue")
	public DeleteAttributesRequest requireCondition(String name, String value, boolean mustExist) {
		setQueryParam("Expected.Name", name);
		// Values under 100 characters go in the query, and longer ones move to the post
		// parameters. When mustExist is false, no Exists parameter is written.
		if (value.length() < 100) setQueryParam("Expected.Value", value);
		else setPostParam("Expected.Value", value);
		if (mustExist) setQueryParam("Expected.Exists", "true");
		return this;
	}

	public DeleteAttributesRequest requireNonExistence(String name) {
		setQueryParam("Expected.Name", name);
		setQueryParam("Expected.Exists", "false");
		return this;
	}

	public void call() throws IOException, ConditionalCheckFailedException {
		AwsResult awsResult = sendWithRetry();
		// The condition check comes first, so a failed condition surfaces as its own exception
		// type rather than through validate.
		ConditionalCheckFailedException.check(awsResult, this);
		awsResult.validate();
	}

}
