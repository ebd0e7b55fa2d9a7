package com.nortetix.aws.exception;

/**
 * The S3 bucket exists already and is yours.
 */
public class BucketAlreadyOwnedByYouException extends AWSRuntimeException {
    public BucketAlreadyOwnedByYouException(String message, String code) {
        super(message, code, false);
    }
}
