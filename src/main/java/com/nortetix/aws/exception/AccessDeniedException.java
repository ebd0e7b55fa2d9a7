package com.nortetix.aws.exception;

/**
 * The credentials may not do this.
 */
public class AccessDeniedException extends AWSRuntimeException {
    public AccessDeniedException(String message, String code) {
        super(message, code, false);
    }
}
