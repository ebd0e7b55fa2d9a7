/*
 * Turns an SQS result whose error code marks a purge still in progress into a typed checked
 * exception, so callers can handle that case apart from other failures.
 */
package com.nortetix.aws.sqs.exception;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.exception.AWSException;

import org.w3c.dom.Document;

public class PurgeQueueInProgressException extends AWSException {

  public PurgeQueueInProgressException(int responseCode, Document parsedXml) {
    super(responseCode, parsedXml);
  }

  public static void check(AwsResult awsResult) throws PurgeQueueInProgressException {
    // The literal is on the left, so a result with a null error code compares false and check
    // returns without throwing.
    if ("AWS.SimpleQueueService.PurgeQueueInProgress".equals(awsResult.getErrorCode())) {
      throw new PurgeQueueInProgressException(awsResult.getHttpStatusCode(), awsResult.getDocument());
    }
  }
}
