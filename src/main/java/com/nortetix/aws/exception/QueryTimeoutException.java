package com.nortetix.aws.exception;

import com.nortetix.aws.AwsResult;

/**
 * The SimpleDB query took too long.
 */
public class QueryTimeoutException extends AWSRuntimeException {
    public QueryTimeoutException(String message, String code) {
        super(message, code, false);
    }

    /** Throws this exception when the result carries its error code (QueryTimeout). */
    public static void check(AwsResult result) throws QueryTimeoutException {
        if ("QueryTimeout".equals(result.getErrorCode())) {
            throw new QueryTimeoutException(result.getErrorMessage(), result.getErrorCode());
        }
    }
}
