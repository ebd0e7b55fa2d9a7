/*
 * Extends DataOutputStream with writers for length-prefixed strings and byte arrays, using -1 as
 * the length to mark null.
 */
package com.nortetix.fmkit;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the pipe to the parent, in the layouts {@link JackInputStream} reads.
 */
public class JackOutputStream extends DataOutputStream {

    public JackOutputStream(OutputStream out) {
        super(out);
    }

    public void writeUTF16String(String s) throws IOException {
        if (s == null) {
            writeInt(-1);
        } else {
            // The prefix counts UTF-16 code units, not bytes: "héllo" writes 5, then writeChars
            // emits 10 bytes.
            writeInt(s.length());
            writeChars(s);
        }
    }

    public void writeByteArray(byte[] bytes) throws IOException {
        if (bytes == null) {
            writeInt(-1);
        } else {
            writeInt(bytes.length);
            write(bytes);
        }
    }
}
