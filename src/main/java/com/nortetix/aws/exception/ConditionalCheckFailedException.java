package com.nortetix.aws.exception;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;

/**
 * SimpleDB refused a conditional change: the item did not have the expected value.
 */
public class ConditionalCheckFailedException extends AWSRuntimeException {
    public ConditionalCheckFailedException(String message, String code) {
        super(message, code, false);
    }

    /** Throws this exception when the result carries its error code (ConditionalCheckFailed). */
    public static void check(AwsResult result, AwsRequest request) throws ConditionalCheckFailedException {
        if ("ConditionalCheckFailed".equals(result.getErrorCode())) {
            throw new ConditionalCheckFailedException(result.getErrorMessage(), result.getErrorCode());
        }
    }
}
