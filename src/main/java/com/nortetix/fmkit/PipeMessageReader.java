package com.nortetix.fmkit;

import java.io.IOException;

/**
 * Reads the payload of the parent's reply to a callback.
 */
@FunctionalInterface
public interface PipeMessageReader<E> {
    E readMessage(JackInputStream in) throws IOException;
}
