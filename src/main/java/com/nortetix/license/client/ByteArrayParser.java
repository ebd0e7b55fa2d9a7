/*
 * Walks a byte array from front to back through a DataInputStream. Each read takes big-endian
 * bytes at the current place: 1 for a byte, 2 for a short, 4 for an int and 8 for a long.
 */
package com.nortetix.license.client;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads big-endian numbers from a byte array; reading past its end throws an IOException.
 */
public class ByteArrayParser
{
    /**
     * Kept alongside in, because its available() is the count of bytes not yet read.
     */
    private final ByteArrayInputStream bytes;
    private final DataInputStream in;

    public ByteArrayParser(byte[] data)
    {
        bytes = new ByteArrayInputStream(data);
        in = new DataInputStream(bytes);
    }

    public Number readShort() throws IOException
    {
        // The value is signed, so bytes FF FE read as -2.
        return in.readShort();
    }

    public Byte readByte() throws IOException
    {
        return in.readByte();
    }

    public Number readInteger() throws IOException
    {
        return in.readInt();
    }

    public Long readLong() throws IOException
    {
        return in.readLong();
    }

    public int bytesRemaining()
    {
        return bytes.available();
    }
}
