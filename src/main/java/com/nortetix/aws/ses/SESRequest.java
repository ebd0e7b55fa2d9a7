/*
 * Sends SES Query actions for its subclasses, which add their parameters in their constructors.
 * _send form-encodes every parameter into the body and POSTs it to the SES endpoint for the
 * request's region. When a signer is set, it signs the exact UTF-8 body bytes. It then downloads
 * the reply as XML.
 */
package com.nortetix.aws.ses;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;
import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.Nullable;

/**
 * Base of the SES Query actions: the parameters are POSTed as a form to the region's SES
 * endpoint, signed with V4.
 */
public abstract class SESRequest<T> extends AwsRequest<T> {

    public SESRequest(@Nullable Signer signer) {
        super(signer);
        // Every SES action carries this API version, so subclasses only set Action and their own
        // parameters.
        setQueryParam("Version", "2010-12-01");
    }

    @Override
    protected AwsResult _send(String nextToken) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) IOUtils.toUrl(
                endpoint("email", "https://email." + getRegion().code + ".amazonaws.com/")).openConnection();
        connection.setConnectTimeout(20000);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        String body = IOUtils.urlEncodeMap(getAllParams());
        if (getSigner() != null) {
            // The signature covers these body bytes, so the body must be built first and then
            // posted unchanged.
            getSigner().signRequestV4(connection, getRegion(), "ses", body.getBytes(StandardCharsets.UTF_8));
        }
        IOUtils.postDataToUrlConnection(body, connection);
        return new AwsResult(connection, ResponseStyle.xml, this).download();
    }
}
