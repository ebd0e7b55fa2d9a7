/*
 * Holds the body checksum, attribute checksum and message id read once from one send-result
 * element. SendMessage compares the body checksum with its own.
 */
package com.nortetix.aws.sqs;

import com.nortetix.xml.DomUtils;

import org.w3c.dom.Element;

public class SendMessageResult {
	private final String md5OfMessageBody;
	private final String mD5OfMessageAttributes;
	private final String messageId;

	/**
	 * Each field is the child text of the same-named element, so an absent child gives whatever
	 * DomUtils returns for it.
	 */
	public SendMessageResult(Element sendMessageResult) {
		md5OfMessageBody = DomUtils.getChildText(sendMessageResult, "MD5OfMessageBody");
		mD5OfMessageAttributes = DomUtils.getChildText(sendMessageResult, "MD5OfMessageAttributes");
		messageId = DomUtils.getChildText(sendMessageResult, "MessageId");
	}

	public String getMd5OfMessageBody() {
		return md5OfMessageBody;
	}

	public String getmD5OfMessageAttributes() {
		return mD5OfMessageAttributes;
	}

	public String getMessageId() {
		return messageId;
	}

	@Override
	public String toString() {
		return "SendMessageResult{" +
				"md5OfMessageBody='" + md5OfMessageBody + '\'' +
				", mD5OfMessageAttributes='" + mD5OfMessageAttributes + '\'' +
				", messageId='" + messageId + '\'' +
				'}';
	}
}
