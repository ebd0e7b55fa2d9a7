/*
 * Sets a queue attribute from a name and value, then sends the request with retry and validates
 * the reply.
 */
package com.nortetix.aws.sqs;

import com.nortetix.aws.Signer;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class SetQueueAttributes extends SQSRequest {

	public SetQueueAttributes(@Nullable Signer signer, boolean encrypt, String queueUrl) {
		super(signer, encrypt, queueUrl);
		setQueryParam("Action", "SetQueueAttributes");
	}
	
	/**
	 * Each call writes the same two parameter keys, "Attribute.Name" and "Attribute.Value".
	 */
	public SetQueueAttributes setAttribute(String name, String value) {
		setQueryParam("Attribute.Name", name);
		setQueryParam("Attribute.Value", value);
		return this;
	}
	
	public void call() throws IOException {
		sendWithRetry().validate();
	}
}
