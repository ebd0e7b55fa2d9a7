package com.nortetix.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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

    /** Closes the stream, ignoring null and any error. */
    public static void closeQuietly(InputStream in) {
        if (in == null) return;
        try {
            in.close();
        } catch (IOException ignored) {
        }
    }
}
