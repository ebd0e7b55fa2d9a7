package com.nortetix.fmkit;

/**
 * A plug-in that is called while FileMaker is idle.
 */
public interface IdleHandler {
    void doIdle(int idleState);
}
