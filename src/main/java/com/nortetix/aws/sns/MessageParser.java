package com.nortetix.aws.sns;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nortetix.aws.exception.AWSRuntimeException;
import com.nortetix.io.IOUtils;
import com.nortetix.shared.StringUtils;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.security.cert.X509Certificate;

/**
 * Message handling.
 */
public class MessageParser
{
	/**
	 * The AWS public keys we've encountered so far, keyed by the certificate URL. New ones are only read when
	 * we see a certificate URL we haven't seen before, and those are cached in this field.
	 */
	private static final Map<URL, PublicKey> awsPublicKey = new HashMap<URL, PublicKey>(1);

	/**
	 * Parse a JSON SNS message. Also perform signature validation.
	 *
	 * @param json the message contents
	 * @return message parsed as a JSON object
	 * @throws Exception if there was an error validating the signature
	 */
	public static Map<String, String> parseJson(String json) throws Exception
	{
		//
		// Validate the signature. This ensures the message was sent by AWS.
		//
		Map<String, String> result = objectMapper.readValue(json, Map.class);
		// The signature is checked before the map is returned, so callers only ever receive
		// messages that passed verification.
		validateSignature(result);

		return result;
	}

	/**
	 * An ObjectMapper to convert from the JSON string in the SNS message into a Map.
	 */
	private static final ObjectMapper objectMapper = new ObjectMapper();

	private static void validateSignature(Map<String, String> result) throws Exception
	{
		//
		// Get the AWS public key cert for the signing certificate URL.
		//
		URL signingCertURL = IOUtils.toUrl(result.get("SigningCertURL"));
		// Certificates are cached per signing URL, so each distinct URL is downloaded at most
		// once.
		PublicKey publicKey = awsPublicKey.get(signingCertURL);
		if (publicKey == null)
		{
			// Only https URLs on hosts ending in ".amazonaws.com" are downloaded; any other URL
			// throws before a connection is opened. Cached URLs skip this check because they
			// passed it when they were added.
			if (!"https".equals(signingCertURL.getProtocol()) || !signingCertURL.getHost().endsWith(".amazonaws.com"))
			{
				throw new AWSRuntimeException("Untrusted certificate download URL: " + signingCertURL
						+ ". Message contents: " + result);
			}

			// The stream is closed even if parsing fails, and a failed parse caches nothing.
			InputStream certStream = signingCertURL.openStream();
			try
			{
				X509Certificate certificate = X509Certificate.getInstance(certStream);
				publicKey = certificate.getPublicKey();
				awsPublicKey.put(signingCertURL, publicKey);
			}
			finally
			{
				certStream.close();
			}
		}

		// The keys are listed in the order they go into the signed string, which differs by
		// message type.
		String[] keys;
		String messageType = result.get("Type");
		if ("SubscriptionConfirmation".equals(messageType))
		{
			keys = new String[]{
					"Message",
					"MessageId",
					"SubscribeURL",
					"Timestamp",
					"Token",
					"TopicArn",
					"Type"};
		}
		else if ("Notification".equals(messageType))
		{
			keys = new String[]{
					"Message",
					"MessageId",
					"Subject",
					"Timestamp",
					"TopicArn",
					"Type"};
		}
		else
		{
			throw new IllegalArgumentException("Unknown message type: " + messageType
					+ "; cannot validate. Message content: " + result);
		}

		// Only SignatureVersion "1" is accepted, matching the SHA1withRSA check below.
		if (!"1".equals(result.get("SignatureVersion")))
		{
			throw new AWSRuntimeException("The SNS message is invalid; it does not have SignatureVersion '1'."
					+ " Message content: " + result);
		}
		String signatureString = result.get("Signature");
		if (StringUtils.isEmpty(signatureString))
		{
			throw new AWSRuntimeException("The SNS message is invalid; it does not have a signature."
					+ " Message content: " + result);
		}
		// Malformed Base64 throws IllegalArgumentException here.
		byte[] signatureBytes = Base64.getDecoder().decode(signatureString);

		//
		// Build the signature string.
		//
		StringBuilder sb = new StringBuilder();
		// Each present key adds "key\nvalue\n", and absent keys such as a missing Subject are
		// skipped. For example, a type of Notification ends the string with
		// "Type\nNotification\n".
		for (String key : keys)
		{
			String value = result.get(key);
			if (value != null)
			{
				sb.append(key).append('\n').append(value).append('\n');
			}
		}

		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initVerify(publicKey);
		signature.update(sb.toString().getBytes(StandardCharsets.UTF_8));
		if (!signature.verify(signatureBytes))
		{
			throw new AWSRuntimeException("The signature provided with this message did not match the contents of the"
					+ " message. The message has been tampered with or damaged. Message contents: " + result);
		}
	}
}
