package com.nortetix.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;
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

    /** Reads the stream to its end as UTF-8 text. The stream is left open. */
    public static String inputStreamAsString(InputStream in) throws IOException {
        return new String(inputStreamAsBytes(in), StandardCharsets.UTF_8);
    }

    /** The map as a form or query string, percent-encoded as AWS signatures need it; null values are empty. */
    public static String urlEncodeMap(Map<String, ?> map) {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            if (result.length() > 0) result.append('&');
            result.append(AwsUrlEncoder.encode(entry.getKey())).append('=')
                    .append(AwsUrlEncoder.encode(entry.getValue() == null ? "" : entry.getValue().toString()));
        }
        return result.toString();
    }

    /** Sends the text as the form body of a POST on the connection. */
    public static void postDataToUrlConnection(String data, HttpURLConnection connection) throws IOException {
        connection.setDoOutput(true);
        if (connection.getRequestProperty("Content-Type") == null) {
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The URL of the text; a malformed one is an IllegalArgumentException. */
    public static URL toUrl(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Not a URL: " + url, e);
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
