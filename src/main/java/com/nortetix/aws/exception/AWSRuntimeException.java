package com.nortetix.aws.exception;

/**
 * AWS refused a request: its error code and message, and whether trying again may help.
 */
public class AWSRuntimeException extends RuntimeException {
    private final String code;
    private final boolean retry;

    public AWSRuntimeException(String message) {
        this(message, null, false);
    }

    public AWSRuntimeException(String message, String code, boolean retry) {
        super(message);
        this.code = code;
        this.retry = retry;
    }

    public String getCode() {
        return code;
    }

    public boolean isRetry() {
        return retry;
    }
}
