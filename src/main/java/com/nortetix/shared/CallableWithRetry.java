package com.nortetix.shared;

/**
 * A task that may be tried several times; it is told which try this is (from 1) of how many.
 */
@FunctionalInterface
public interface CallableWithRetry<T> {
    T call(int whichAttempt, int maxAttempts) throws Exception;
}
