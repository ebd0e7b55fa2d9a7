package com.nortetix.fmkit;

/**
 * A plug-in with a preferences dialog, shown when FileMaker's user configures it.
 */
public interface Configurable {
    void configure();
}
