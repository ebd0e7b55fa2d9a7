package com.nortetix.shared;

/**
 * Tries a task up to a number of times, waiting between tries, as long as it fails with an
 * exception of one of two classes that the matching shouldRetry accepts. Other exceptions, and
 * the failure of the last try, are thrown (unchecked ones as they are, checked ones of other
 * classes wrapped in a RuntimeException).
 */
public class Retry2<T, E1 extends Throwable, E2 extends Throwable> {
    private final int attempts;
    private final int delayMs;

    public Retry2(int attempts, int delayMs) {
        this.attempts = attempts;
        this.delayMs = delayMs;
    }

    protected boolean shouldRetry1(E1 e) {
        return true;
    }

    protected boolean shouldRetry2(E2 e) {
        return true;
    }

    @SuppressWarnings("unchecked")
    public T doTask(CallableWithRetry<T> task, Class<E1> class1, Class<E2> class2) throws E1, E2 {
        for (int attempt = 1; ; attempt++) {
            try {
                return task.call(attempt, attempts);
            } catch (Throwable t) {
                boolean retry = attempt < attempts
                        && (class1.isInstance(t) && shouldRetry1((E1) t) || class2.isInstance(t) && shouldRetry2((E2) t));
                if (!retry) {
                    if (class1.isInstance(t)) throw (E1) t;
                    if (class2.isInstance(t)) throw (E2) t;
                    if (t instanceof RuntimeException) throw (RuntimeException) t;
                    if (t instanceof Error) throw (Error) t;
                    throw new RuntimeException(t);
                }
                try {
                    Thread.sleep(delayMs);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new RuntimeException("Interrupted while waiting to try again", e);
                }
            }
        }
    }
}
