package com.nortetix.io;

import java.io.IOException;

/**
 * An HTTP request failed with this response code.
 */
public class HttpIOException extends IOException {
    private final int responseCode;

    public HttpIOException(String message, int responseCode) {
        super(message);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
