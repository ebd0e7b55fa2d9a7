/*
 * Sends one message to a queue and checks that it arrived intact. The constructor requires a body,
 * stores it as a POST parameter and computes the MD5 of its UTF-8 bytes. Each attribute setter
 * numbers its entry from 1 in call order. call() sends with retry, validates, reads the first
 * SendMessageResult element and throws IOException if the reported body checksum differs from the
 * local one.
 */
package com.nortetix.aws.sqs;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.security.EncryptionUtils;
import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Base64;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;

public class SendMessage extends SQSRequest {
	/**
	 * Computed once in the constructor so that call() can compare it with the checksum in the
	 * reply.
	 */
	private final String messageBodyMd5;
	/**
	 * Incremented before use, so the first attribute is numbered 1.
	 */
	private int attributeCount = 0;

	public SendMessage(Signer signer, boolean encrypt, @NotNull String queueUrl, @NotNull String messageBody) {
		super(signer, encrypt, queueUrl);
		if (StringUtils.isEmpty(messageBody)) {
			throw new IllegalArgumentException("Simple Queue Service requires a non-empty message body.");
		}
		setQueryParam("Action", "SendMessage");
		setPostParam("MessageBody", messageBody);
		try {
			messageBodyMd5 = EncryptionUtils.generateMD5Hash(messageBody.getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);	// All servers must support utf-8
		}
	}
	
	public SendMessage setDelaySeconds(int delaySeconds) {
		setQueryParam("DelaySeconds", String.valueOf(delaySeconds));
		return this;
	}
	
	public SendMessage setMessageAttribute(String name, String value) {
		setMessageAttribute(name, value, "String");
		return this;
	}
	
	/**
	 * Sent as String.valueOf text, so 2 becomes "2.0" and 1e20 becomes "1.0E20".
	 */
	public SendMessage setMessageAttribute(String name, double value) {
		setMessageAttribute(name, String.valueOf(value), "Number");
		return this;
	}
	
	public SendMessage setMessageAttribute(String name, Number value) {
		setMessageAttribute(name, String.valueOf(value), "Number");
		return this;
	}
	
	/**
	 * Encoded to Base64 here. An empty array encodes to an empty string and is then skipped by the
	 * shared setter.
	 */
	public SendMessage setMessageAttribute(String name, byte[] value) {
		String encodedValue = Base64.getEncoder().encodeToString(value);
		setMessageAttribute(name, encodedValue, "Binary");
		return this;
	}
	
	public void setMessageAttribute(String name, String rawValue, String customTypeName) {
		// A null or empty value returns before the counter moves. If the middle of three
		// attributes is skipped, the other two are sent as 1 and 2, so numbering stays contiguous.
		if (rawValue == null || rawValue.length() == 0) return;
		attributeCount++;
		setQueryParam("MessageAttribute." + attributeCount + ".Name", name);
		setQueryParam("MessageAttribute." + attributeCount + ".Value.DataType", customTypeName);
		// Uses the same "Binary" prefix rule that Message uses when reading values back.
		if (customTypeName.startsWith("Binary")) {
			setPostParam("MessageAttribute." + attributeCount + ".Value.BinaryValue", rawValue);
		} else {
			setPostParam("MessageAttribute." + attributeCount + ".Value.StringValue", rawValue);
		}
	}
	
	public SendMessageResult call() throws IOException {
		AwsResult awsResult = sendWithRetry();
		awsResult.validate();
		SendMessageResult sendMessageResult = new SendMessageResult((Element) awsResult.getDocument().getElementsByTagName("SendMessageResult").item(0));
		// equals is called on the local checksum, so a missing reported checksum also counts as a
		// mismatch.
		if (!messageBodyMd5.equals(sendMessageResult.getMd5OfMessageBody())) throw new IOException("MD5 of local message (" + messageBodyMd5 + ") does not match MD5 of AWS queued message (" + sendMessageResult.getMd5OfMessageBody() + ")");
		return sendMessageResult;
	}
}
