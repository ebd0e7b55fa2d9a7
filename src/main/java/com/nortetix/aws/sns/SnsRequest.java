package com.nortetix.aws.sns;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;
import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Base class that builds the request and does signing and sending to AWS.
 */
public abstract class SnsRequest extends AwsRequest
{
	/**
	 * True if this is encrypted.
	 */
	private final boolean encrypt;

	/**
	 * Constructor.
	 *
	 * @param signer the region, key and secret for signing
	 * @param encrypt use an encrypted (SSL) connection
	 */
	public SnsRequest(Signer signer, boolean encrypt)
	{
		super(signer);

		// Every SNS request carries this API version, whatever its action.
		setQueryParam("Version", "2010-03-31");
		this.encrypt = encrypt;
	}

	@Override
	protected final AwsResult _send(String nextToken) throws IOException
	{
		// The host comes from the region code, e.g. "sns.us-east-1.amazonaws.com", and the path is
		// empty.
		URL endpoint = new URL(endpoint("sns", (encrypt ? "https" : "http") + "://sns." + getRegion().code + ".amazonaws.com"));
		HttpURLConnection connection = (HttpURLConnection)endpoint.openConnection();
		// The connect timeout is 20 seconds; no read timeout is set here.
		connection.setConnectTimeout(20000);
		connection.setUseCaches(false);
		connection.setRequestMethod("POST");
		String postParam = IOUtils.urlEncodeMap(getAllParams());
		// The signature covers these exact body bytes, so the parameters must not change between
		// signing and posting. A null signer sends the request unsigned.
		if(getSigner() != null)
			getSigner().signRequestV4(connection, getRegion(), "sns", postParam.getBytes(StandardCharsets.UTF_8));
		IOUtils.postDataToUrlConnection(postParam, connection);

		return new AwsResult(connection, ResponseStyle.xml, this).download();
	}
}
