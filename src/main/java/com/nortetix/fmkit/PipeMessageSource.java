package com.nortetix.fmkit;

import java.io.IOException;

/**
 * Writes the payload of one message to the parent.
 */
@FunctionalInterface
public interface PipeMessageSource {
    void writeTo(JackOutputStream out) throws IOException;
}
