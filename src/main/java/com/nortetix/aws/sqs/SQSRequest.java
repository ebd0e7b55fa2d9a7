/*
 * Base for the queue requests. The constructor sets the API version parameter, and _send picks the
 * endpoint and posts every parameter as a form-encoded body. When a signer is present it signs the
 * connection first, then reads the reply as XML. Subclasses add the Action and their own
 * parameters.
 */
package com.nortetix.aws.sqs;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;
import com.nortetix.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.jetbrains.annotations.Nullable;

abstract class SQSRequest extends AwsRequest {
	private final boolean encrypt;
	private final String queueUrl;

	public SQSRequest(Signer signer, boolean encrypt) {
		this(signer, encrypt, null);
	}

	public SQSRequest(@Nullable Signer signer, boolean encrypt, String queueUrl) {
		super(signer);
		setQueryParam("Version", "2012-11-05");
		this.encrypt = encrypt;
		this.queueUrl = queueUrl;
	}

	@Override
	protected final AwsResult _send(String nextToken) throws IOException {
		URL endpoint;
		// Without a queue URL, the host is built from the region code, with https or http chosen
		// by the encrypt flag, and then passed through endpoint("sqs", ...). With a queue URL, the
		// flag is not consulted.
		if (queueUrl == null) {
			endpoint = IOUtils.toUrl(endpoint("sqs", (encrypt ? "https" : "http") + "://sqs." + getRegion().code + ".amazonaws.com/"));
		} else {
			endpoint = new URL(queueUrl);
		}
		HttpURLConnection connection = (HttpURLConnection) endpoint.openConnection();
		// Both connecting and reading give up after 25 seconds.
		connection.setConnectTimeout(25000);
		connection.setReadTimeout(25000);
		connection.setUseCaches(false);
		connection.setRequestMethod("POST");
		
		String payload = IOUtils.urlEncodeMap(getAllParams());
		// Fixed-length streaming must be set before the connection is written to.
		connection.setFixedLengthStreamingMode(payload.length());

		// Signing uses the query parameters and the exact payload bytes. It happens before the
		// body is posted, because headers cannot be added once writing starts.
		if (getSigner() != null) {
			getSigner().signRequestV4(connection, getRegion(), "sqs", getQueryParams(), new ByteArrayInputStream(payload.getBytes("utf-8")));
		}
		IOUtils.postDataToUrlConnection(payload, connection);

		return new AwsResult(connection, ResponseStyle.xml, this).download();
	}

	@Override
	public String toString() {
		return super.toString() + ", queueUrl=" + queueUrl;
	}
}
