package com.nortetix.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers.
 */
public class IOUtils {

    /** Reads the stream to its end. The stream is left open. */
    public static byte[] inputStreamAsBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeInputToOutput(in, out, 8192);
        return out.toByteArray();
    }

    /** Copies the input to its end into the output, bufferSize bytes at a time. Neither is closed. */
    public static void writeInputToOutput(InputStream in, OutputStream out, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Copies the input into the output up to and including the first occurrence of the delimiter,
     * or to the end of the input; nothing after the delimiter is read.
     */
    public static void writeInputToOutput(InputStream in, OutputStream out, byte[] delimiter) throws IOException {
        int matched = 0;
        for (int b = in.read(); b != -1; b = in.read()) {
            out.write(b);
            if (b == (delimiter[matched] & 0xff)) {
                if (++matched == delimiter.length) return;
            } else {
                matched = b == (delimiter[0] & 0xff) ? 1 : 0;
            }
        }
    }

    /** URL-decodes the text as UTF-8 ("+" is a space, %xx a byte). */
    public static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** Closes the stream, ignoring null and any error. */
    public static void closeQuietly(InputStream in) {
        if (in == null) return;
        try {
            in.close();
        } catch (IOException ignored) {
        }
    }
}
