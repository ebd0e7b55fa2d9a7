package com.nortetix.core;

/**
 * A problem the user can fix; its message is written for them.
 */
public class FeedbackException extends Exception {
    public FeedbackException(String message) {
        super(message);
    }

    public FeedbackException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
