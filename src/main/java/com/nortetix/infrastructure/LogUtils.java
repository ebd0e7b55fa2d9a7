/*
 * Builds plain text for diagnostics: a dump of every live thread's stack, and a summary of the
 * operating system, the Java runtime and heap memory, optionally followed by all system
 * properties. Both methods only read JVM state and return a new string; they log and cache
 * nothing.
 */
package com.nortetix.infrastructure;

import java.util.Map;
import java.util.TreeMap;

/**
 * Text about the running process for logs and problem reports.
 */
public class LogUtils {

    /** The stack of every live thread, one block per thread. */
    public static String dumpThreadStackTrace() {
        StringBuilder result = new StringBuilder("Thread dump:\n");
        // Threads come in whatever order the snapshot map yields them. A thread with an empty
        // stack gives only its header line.
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            // Header line: the quoted name, the state and, for daemon threads, the word daemon,
            // for example "main" RUNNABLE.
            result.append('"').append(thread.getName()).append("\" ").append(thread.getState())
                    .append(thread.isDaemon() ? " daemon" : "").append('\n');
            for (StackTraceElement element : entry.getValue()) {
                result.append("\tat ").append(element).append('\n');
            }
        }
        return result.toString();
    }

    /**
     * Operating system, Java and memory figures; with allProperties, every system property too.
     */
    public static String getSystemInfo(boolean allProperties) {
        Runtime runtime = Runtime.getRuntime();
        // Each memory figure is bytes divided down to whole megabytes and truncated, so 1,572,863
        // bytes prints as 1 MB.
        StringBuilder result = new StringBuilder()
                .append("Operating system: ").append(System.getProperty("os.name")).append(' ')
                .append(System.getProperty("os.version")).append(" (").append(System.getProperty("os.arch")).append(")\n")
                .append("Java: ").append(System.getProperty("java.runtime.version")).append(" from ")
                .append(System.getProperty("java.home")).append('\n')
                .append("Memory: ").append(runtime.freeMemory() / 1024 / 1024).append(" MB free of ")
                .append(runtime.totalMemory() / 1024 / 1024).append(" MB, max ")
                .append(runtime.maxMemory() / 1024 / 1024).append(" MB\n");
        if (allProperties) {
            // Copying into a TreeMap sorts the properties by key for a stable listing; the sort
            // needs keys that compare with each other, as String keys do.
            for (Map.Entry<Object, Object> entry : new TreeMap<>(System.getProperties()).entrySet()) {
                result.append(entry.getKey()).append(" = ").append(entry.getValue()).append('\n');
            }
        }
        return result.toString();
    }
}
