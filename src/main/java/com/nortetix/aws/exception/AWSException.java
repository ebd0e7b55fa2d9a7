package com.nortetix.aws.exception;

import org.w3c.dom.Document;

/**
 * An AWS error that callers must handle, with the HTTP response code and the error document.
 */
public class AWSException extends Exception {
    private final int responseCode;
    private final Document document;

    public AWSException(int responseCode, Document document) {
        super("AWS error, HTTP " + responseCode);
        this.responseCode = responseCode;
        this.document = document;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public Document getDocument() {
        return document;
    }
}
