package com.nortetix.fmkit;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the pipe from the parent. Numbers are big-endian as in {@link DataInputStream}. A UTF-16
 * string is an int count of UTF-16 code units (-1 for null) followed by that many big-endian
 * chars; a byte array is an int length (-1 for null) followed by the raw bytes.
 */
public class JackInputStream extends DataInputStream {

    public JackInputStream(InputStream in) {
        super(in);
    }

    public String readUTF16String() throws IOException {
        int length = readInt();
        if (length < 0) return null;
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = readChar();
        }
        return new String(chars);
    }

    public byte[] readByteArray() throws IOException {
        int length = readInt();
        if (length < 0) return null;
        byte[] bytes = new byte[length];
        readFully(bytes);
        return bytes;
    }
}
