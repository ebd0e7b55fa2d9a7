/*
 * Turns one received queue message, given as an XML element, into an object whose values are all
 * read once in the constructor. The constructor first takes the id, receipt handle, body checksum
 * and body text. It then walks the "Attribute" elements to fill the sender and timing fields, and
 * the "MessageAttribute" elements to fill a map of typed values. AttributeValue keeps either
 * Base64-decoded bytes or the raw text, together with its declared data type. Number values are
 * parsed into BigDecimal on each read.
 */
package com.nortetix.aws.sqs;

import com.nortetix.xml.DomUtils;

import java.math.BigDecimal;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Message {
	private static final Logger log = Logger.getLogger(Message.class.getName());

	private final String messageId;
	private final String receiptHandle;
	private final String md5OfBody;
	private final String body;
	private final String senderId;
	private final Date sentTimestamp;
	private final Date approximateFirstReceiveTimestamp;
	private final Integer approximateReceiveCount;
	private final Map <String, AttributeValue> messageAttributes = new HashMap <>();

	/**
	 * Package-private, so only code in this package builds messages from response XML. Values are
	 * collected in locals first because each final field may be assigned exactly once, while the
	 * loop below can meet the attributes in any order or not at all.
	 */
	Message(Element messageElement) {
		messageId = DomUtils.getChildText(messageElement, "MessageId");
		receiptHandle = DomUtils.getChildText(messageElement, "ReceiptHandle");
		md5OfBody = DomUtils.getChildText(messageElement, "MD5OfBody");
		body = DomUtils.getChildText(messageElement, "Body");
		String _senderId = null;
		Date _sentTimestamp = null;
		Date _approximateFirstReceiveTimestamp = null;
		Integer _approximateReceiveCount = null;
		// getElementsByTagName matches the exact tag among all descendants, so "MessageAttribute"
		// elements are not picked up here. An attribute that is absent leaves its field null.
		NodeList attributes = messageElement.getElementsByTagName("Attribute");
		for (int n = 0; n < attributes.getLength(); n++) {
			Element attributeElement = (Element) attributes.item(n);
			String name = DomUtils.getChildText(attributeElement, "Name");
			String value = DomUtils.getChildText(attributeElement, "Value");
			if ("SenderId".equals(name)) {
				_senderId = value;
			} else if ("SentTimestamp".equals(name)) {
				// The value is read as epoch milliseconds, so "1000" becomes one second after the
				// epoch. Text that is not numeric throws NumberFormatException out of the
				// constructor.
				_sentTimestamp = new Date(Long.valueOf(value));
			} else if ("ApproximateReceiveCount".equals(name)) {
				_approximateReceiveCount = Integer.valueOf(value);
			} else if ("ApproximateFirstReceiveTimestamp".equals(name)) {
				_approximateFirstReceiveTimestamp = new Date(Long.valueOf(value));
			} else {
				// Unrecognised attribute names are printed and otherwise ignored, so construction
				// does not fail on them.
				System.out.println("Unknown attribute: " + name + " / " + value);
			}
		}

		NodeList messageAttributeNodes = messageElement.getElementsByTagName("MessageAttribute");
		for (int n = 0; n < messageAttributeNodes.getLength(); n++) {
			Element attributeElement = (Element) messageAttributeNodes.item(n);
			String name = DomUtils.getChildText(attributeElement, "Name");
			// Only the first "Value" descendant is used.
			Element value = (Element) attributeElement.getElementsByTagName("Value").item(0);
			AttributeValue attributeValue = new AttributeValue();
			attributeValue.dataType = DomUtils.getChildText(value, "DataType");
			// The prefix test also covers custom types such as "Binary.x". Such values are
			// Base64-decoded, and invalid Base64 throws IllegalArgumentException. Every other
			// type, including Number, keeps its text.
			if (attributeValue.dataType.startsWith("Binary")) {
				String base64 = DomUtils.getChildText(value, "BinaryValue");
				attributeValue.binaryData = Base64.getDecoder().decode(base64);
			} else {
				attributeValue.stringData = DomUtils.getChildText(value, "StringValue");
			}
			// If two attributes share a name, the later one replaces the earlier.
			messageAttributes.put(name, attributeValue);
		}

		// ensure that these final members are actually final
		senderId = _senderId;
		sentTimestamp = _sentTimestamp;
		approximateFirstReceiveTimestamp = _approximateFirstReceiveTimestamp;
		approximateReceiveCount = _approximateReceiveCount;
	}

	public String getMessageId() {
		return messageId;
	}

	/**
	 * Package-private: the receipt handle is only handed to code in this package.
	 */
	String getReceiptHandle() {
		return receiptHandle;
	}

	public String getMd5OfBody() {
		return md5OfBody;
	}

	public String getBody() {
		return body;
	}

	public String getSenderId() {
		return senderId;
	}

	public Date getSentTimestamp() {
		return sentTimestamp;
	}

	public Date getApproximateFirstReceiveTimestamp() {
		return approximateFirstReceiveTimestamp;
	}

	public Integer getApproximateReceiveCount() {
		return approximateReceiveCount;
	}

	/**
	 * Returns the live map held by this message, so changes made by a caller are seen by the other
	 * getters.
	 */
	public Map <String, AttributeValue> getMessageAttributes() {
		return messageAttributes;
	}

	/**
	 * Returns null when no attribute has this name, and also for a binary attribute, whose string
	 * text is never set.
	 */
	public String getMessageAttributeStringData(String name) {
		AttributeValue value = messageAttributes.get(name);
		if (value == null) return null;
		return value.getStringData();
	}

	/**
	 * Returns null for a missing name. Otherwise the text is parsed anew on each call.
	 */
	public Number getMessageAttributeNumberData(String name) {
		AttributeValue value = messageAttributes.get(name);
		if (value == null) return null;
		return value.getNumberData();
	}

	public byte[] getMessageAttributeBinaryData(String name) {
		AttributeValue value = messageAttributes.get(name);
		if (value == null) return null;
		return value.getBinaryData();
	}

	@Override
	public String toString() {
		String bodyTruncated = body;
		// A body of 300 characters is shown as its first 256 characters followed by "...".
		if (bodyTruncated.length() > 256) {
			bodyTruncated = bodyTruncated.substring(0, 256) + "...";
		}
		return "Message{" +
				"messageId='" + messageId + '\'' +
				", body='" + bodyTruncated + '\'' +
				", senderId='" + senderId + '\'' +
				", sentTimestamp=" + sentTimestamp +
				", approximateFirstReceiveTimestamp=" + approximateFirstReceiveTimestamp +
				", approximateReceiveCount=" + approximateReceiveCount +
				", messageAttributes=" + messageAttributes +
				'}';
	}

	/**
	 * No setters exist: the Message constructor writes these fields directly.
	 */
	public static class AttributeValue {
		private String dataType;
		private byte[] binaryData;
		private String stringData;

		public String getDataType() {
			return dataType;
		}

		public byte[] getBinaryData() {
			return binaryData;
		}

		public String getStringData() {
			return stringData;
		}

		/**
		 * new BigDecimal keeps the text's scale, so "3.50" stays 3.50. Text that is not a number
		 * throws NumberFormatException.
		 */
		public Number getNumberData() {
			return new BigDecimal(stringData);
		}

		/**
		 * Chooses by type prefix. For example, "Number.int" yields a BigDecimal, "Binary" yields
		 * the bytes, and anything else yields the text.
		 */
		public Object getData() {
			if (dataType.startsWith("Number")) return getNumberData();
			if (dataType.startsWith("Binary")) return binaryData;
			return stringData;
		}

		@Override
		public String toString() {
			return "AttributeValue{" + getData() + '}';
		}
	}
}
