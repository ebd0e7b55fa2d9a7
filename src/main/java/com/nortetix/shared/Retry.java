package com.nortetix.shared;

/**
 * Tries a task up to a number of times, waiting between tries, as long as it fails with an
 * exception of the given class that {@link #shouldRetry} accepts.
 */
public class Retry<T, E extends Throwable> {
    private final int attempts;
    private final int delayMs;

    public Retry(int attempts, int delayMs) {
        this.attempts = attempts;
        this.delayMs = delayMs;
    }

    /** Whether a failure is worth another try; by default every one is. */
    protected boolean shouldRetry(E e) {
        return true;
    }

    public T doTask(CallableWithRetry<T> task, Class<E> retryOn) throws E {
        return new Retry2<T, E, E>(attempts, delayMs) {
            @Override
            protected boolean shouldRetry1(E e) {
                return shouldRetry(e);
            }

            @Override
            protected boolean shouldRetry2(E e) {
                return shouldRetry(e);
            }
        }.doTask(task, retryOn, retryOn);
    }
}
