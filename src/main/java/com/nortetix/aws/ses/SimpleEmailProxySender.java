/*
 * Sends an SES SendEmail request as a form-encoded POST to a fixed proxy URL, reusing the
 * parameters that SimpleEmailSender collects. call runs _send through sendWithRetry, checks the
 * response and parses it into an EmailResult.
 */
package com.nortetix.aws.ses;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.MessageRejectedException;
import com.nortetix.aws.exception.SESException;
import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Clone of {@link SimpleEmailSender} that messages a different URL. Instead of AWS credentials, the proxy employs its own credentials.
 */
public class SimpleEmailProxySender extends SimpleEmailSender {
	// @formatter:off
	private static final URL PROXY_URL;
	static { try { PROXY_URL = new URL("https://api.mailproxy.example/SendEmail"); } catch (MalformedURLException shouldNeverHappen) { throw new RuntimeException(shouldNeverHappen); } }
	// @formatter:on


	private final static int TEN_MEGABYTES = 10 * 1024 * 1024;

	public SimpleEmailProxySender() {
		// The Signer is built from two empty strings, and false keeps SimpleDB logging off.
		super(new Signer("", ""), false);
	}

	@Override
	protected AwsResult _send(String nextToken) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) PROXY_URL.openConnection();
		connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		connection.setRequestMethod("POST");

		String timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date());
		setQueryParam("Timestamp", timestamp);

		// All query and post parameters go into one URL-encoded UTF-8 body. The 10 * 1024 * 1024 =
		// 10,485,760 byte limit is checked before any output is opened.
		byte[] payloadBytes = IOUtils.urlEncodeMap(getAllParams()).getBytes(StandardCharsets.UTF_8);
		if (payloadBytes.length > TEN_MEGABYTES) throw new IOException("SES Proxy sender payload size is " + payloadBytes.length + "; cannot exceed 10 megabytes", null);
		// HttpURLConnection writes a body only once doOutput is true, so this must come before
		// getOutputStream.
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {out.write(payloadBytes);}

		return new AwsResult(connection, ResponseStyle.xml, ResponseStyle.json, this).download();
	}

	@Override
	public EmailResult call() throws IOException, SESException {
		// super.call() is not invoked, so no logging thread starts here. The rejection check,
		// which also receives the Source address, runs before the general SES check and validate.
		AwsResult awsResult = sendWithRetry(null, null);
		MessageRejectedException.check(awsResult, this.<String>getParam("Source"));
		SESException.check(awsResult);
		awsResult.validate();
		return new EmailResult(awsResult.getDocument().getDocumentElement());
	}

}
