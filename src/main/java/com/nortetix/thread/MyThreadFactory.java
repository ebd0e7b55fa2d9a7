/*
 * Makes daemon threads for a pool, naming each after the pool with a number taken from a shared
 * counter.
 */
package com.nortetix.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Daemon threads named after their pool: "name-1", "name-2", ...
 */
public class MyThreadFactory implements ThreadFactory {
    private final String name;
    private final AtomicInteger count = new AtomicInteger();

    public MyThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // incrementAndGet makes the first thread "-1" and keeps numbers unique across concurrent
        // callers.
        Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
