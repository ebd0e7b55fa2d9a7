package com.nortetix.aws.exception;

/**
 * A parameter has a value the service refuses.
 */
public class InvalidParameterValueException extends AWSRuntimeException {
    public InvalidParameterValueException(String message, String code) {
        super(message, code, false);
    }
}
