package com.nortetix.aws.exception;

/**
 * The SimpleDB domain does not exist.
 */
public class NoSuchDomainException extends AWSRuntimeException {
    public NoSuchDomainException(String message, String code) {
        super(message, code, false);
    }
}
