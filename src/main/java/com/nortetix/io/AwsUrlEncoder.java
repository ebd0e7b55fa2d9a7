package com.nortetix.io;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Percent-encoding as AWS signatures need it (RFC 3986): letters, digits and -_.~ stay, a space
 * is %20, every other byte of the UTF-8 text is %XX.
 */
public class AwsUrlEncoder {
    public static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
