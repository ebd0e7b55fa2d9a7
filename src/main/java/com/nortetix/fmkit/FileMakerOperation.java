package com.nortetix.fmkit;

/**
 * Work that must run on the FileMaker thread, queued from another thread and run when the
 * current function call ends.
 */
public interface FileMakerOperation {
    void run(PluginContext context);
}
