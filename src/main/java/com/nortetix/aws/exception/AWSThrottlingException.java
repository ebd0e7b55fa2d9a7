package com.nortetix.aws.exception;

/**
 * AWS asks for fewer requests (throttling); trying again later helps.
 */
public class AWSThrottlingException extends AWSRuntimeException {
    public AWSThrottlingException(String message, String code) {
        super(message, code, true);
    }
}
