package com.nortetix.aws.exception;

/**
 * What was to be created exists already.
 */
public class EntityAlreadyExistsException extends AWSRuntimeException {
    public EntityAlreadyExistsException(String message, String code) {
        super(message, code, false);
    }
}
