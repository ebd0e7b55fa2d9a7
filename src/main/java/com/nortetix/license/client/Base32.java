package com.nortetix.license.client;

/**
 * Base32 as in RFC 4648 (A-Z, 2-7), the text form of C-type license keys.
 */
public class Base32
{
    public static byte[] decode(String s)
    {
        return new org.apache.commons.codec.binary.Base32().decode(s);
    }
}
