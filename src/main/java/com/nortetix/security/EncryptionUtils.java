/*
 * Computes SHA-256 digests of streams, MD5 digests as hex text and HMAC-SHA256 codes, all sharing
 * one hex encoder. Failed algorithm lookups are rethrown as IllegalStateException, since every
 * Java platform must provide SHA-256, MD5 and HmacSHA256.
 */
package com.nortetix.security;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Digests and message authentication codes.
 */
public class EncryptionUtils {

    public static byte[] generateSHA256Digest(InputStream in) throws IOException {
        MessageDigest digest = digest("SHA-256");
        byte[] buffer = new byte[8192];
        // Reads the stream to its end and leaves it open; the digest covers only the bytes
        // actually read.
        for (int read = in.read(buffer); read != -1; read = in.read(buffer)) digest.update(buffer, 0, read);
        return digest.digest();
    }

    /** Lower-case hexadecimal. */
    public static String toHex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        // Each byte gives two digits, high nibble first. Masking with 0xf drops sign extension, so
        // byte -1 (0xFF) gives ff.
        for (byte b : bytes) result.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        return result.toString();
    }

    public static byte[] HmacSHA256(byte[] data, byte[] key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            // An InvalidKeyException from init also ends up here as IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    /** The MD5 digest in lower-case hexadecimal. */
    public static String generateMD5Hash(byte[] data) {
        return toHex(digest("MD5").digest(data));
    }

    private static MessageDigest digest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
