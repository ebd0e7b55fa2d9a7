package com.nortetix.aws.ec2.exception;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.exception.AWSRuntimeException;

/**
 * The account may not allocate more Elastic IP addresses.
 */
public class AddressLimitExceededException extends AWSRuntimeException {
    public AddressLimitExceededException(String message, String code) {
        super(message, code, false);
    }

    /** Throws this exception when the result carries its error code (AddressLimitExceeded). */
    public static void check(AwsResult result) throws AddressLimitExceededException {
        if ("AddressLimitExceeded".equals(result.getErrorCode())) {
            throw new AddressLimitExceededException(result.getErrorMessage(), result.getErrorCode());
        }
    }
}
