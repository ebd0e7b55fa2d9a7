package com.nortetix.aws.iam;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;
import com.nortetix.io.IOUtils;

import java.io.IOException;

import org.w3c.dom.Document;

/**
 * Base of the IAM (and STS) Query actions: a form POST to the service, signed with V4.
 */
abstract class IAMRequest<T> extends AwsRequest<T> {
    private final String service;
    private final String awsUrl;

    IAMRequest(Signer signer, String action) {
        this(signer, action, "iam", "https://iam.amazonaws.com/", "2010-05-08");
    }

    IAMRequest(Signer signer, String action, String service, String awsUrl, String version) {
        super(signer);
        this.service = service;
        this.awsUrl = awsUrl;
        setPostParam("Action", action);
        setPostParam("Version", version);
    }

    @Override
    protected final AwsResult _send(String nextToken) throws IOException {
        return new AwsResult(defaultSend(IOUtils.toUrl(endpoint(service, awsUrl)), 30000, service), ResponseStyle.xml, this).download();
    }

    /** Sends the request and returns the answer, which must be a success. */
    protected final Document send() throws IOException {
        AwsResult result = sendWithRetry();
        result.validate();
        return result.getDocument();
    }

    /** The text of the first element of that name in the answer. */
    protected static String text(Document document, String name) {
        return document.getElementsByTagNameNS("*", name).item(0).getTextContent();
    }
}
