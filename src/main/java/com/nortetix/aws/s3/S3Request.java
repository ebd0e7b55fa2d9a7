package com.nortetix.aws.s3;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;
import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Base of the S3 REST calls: a method on a path-style URL, {@code <endpoint>/<bucket>[/<key>][?<subresource>]},
 * signed with V4.
 */
abstract class S3Request<T> extends AwsRequest<T> {
    private final boolean encrypt;
    private final String method;
    private final String bucket;
    private final String key;
    private final String subresource;
    private byte[] body;
    private String contentType;

    S3Request(Signer signer, boolean encrypt, String method, String bucket, String key, String subresource) {
        super(signer);
        this.encrypt = encrypt;
        this.method = method;
        this.bucket = bucket;
        this.key = key;
        this.subresource = subresource;
    }

    final void setBody(byte[] body) {
        this.body = body;
    }

    final void setContentTypeHeader(String contentType) {
        this.contentType = contentType;
    }

    /** The object's (or bucket's) path-style URL. */
    final URL getUrl() {
        String path = "/" + bucket + (key == null ? "" : "/" + encodePath(key));
        return IOUtils.toUrl(endpoint("s3", (encrypt ? "https" : "http") + "://s3.amazonaws.com") + path
                + (subresource == null ? "" : "?" + subresource));
    }

    private static String encodePath(String key) {
        return encode(key).replace("%2F", "/");
    }

    @Override
    protected final AwsResult _send(String nextToken) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) getUrl().openConnection();
        connection.setRequestMethod(method);
        connection.setUseCaches(false);
        if (contentType != null) connection.setRequestProperty("Content-Type", contentType);
        if (getSigner() == null) throw new IllegalStateException("Signer must be non-null");
        getSigner().signRequestV4(connection, getRegion(), "s3", body);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        return new AwsResult(connection, ResponseStyle.xml, this).download();
    }

    /** Sends the request; the answer must be a success. */
    final void send() throws IOException {
        sendWithRetry().validate();
    }
}
