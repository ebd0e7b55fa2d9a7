package com.nortetix.aws.exception;

import com.nortetix.aws.AwsResult;

/**
 * The SQS queue does not exist.
 */
public class QueueDoesNotExistException extends AWSRuntimeException {
    public QueueDoesNotExistException(String message, String code) {
        super(message, code, false);
    }

    /** Throws this exception when the result carries its error code (AWS.SimpleQueueService.NonExistentQueue). */
    public static void check(AwsResult result) throws QueueDoesNotExistException {
        if ("AWS.SimpleQueueService.NonExistentQueue".equals(result.getErrorCode())) {
            throw new QueueDoesNotExistException(result.getErrorMessage(), result.getErrorCode());
        }
    }
}
