package com.nortetix.aws.exception;

import com.nortetix.aws.AwsResult;

/**
 * A queue of that name exists already, with other attributes.
 */
public class QueueAlreadyExistsException extends AWSRuntimeException {
    public QueueAlreadyExistsException(String message, String code) {
        super(message, code, false);
    }

    /** Throws this exception when the result carries its error code (QueueAlreadyExists). */
    public static void check(AwsResult result) throws QueueAlreadyExistsException {
        if ("QueueAlreadyExists".equals(result.getErrorCode())) {
            throw new QueueAlreadyExistsException(result.getErrorMessage(), result.getErrorCode());
        }
    }
}
