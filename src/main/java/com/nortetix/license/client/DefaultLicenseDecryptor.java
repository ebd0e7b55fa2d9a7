package com.nortetix.license.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

/**
 * This implementation can handle both older (B-type) keys and current (C-type)
 * keys.
 */
public class DefaultLicenseDecryptor implements LicenseDecryptor
{
    private Number productId;
    private Number version;
    private Number orderId;
    private Byte companyHash;
    private Date expirationDate;
    private Byte variant;
    private static final String INVALID_LICENSE_STRING = "Invalid license string.";
    /** Number of bytes of MD5 hash we append when generating the license key. */
    public static final int HASH_LENGTH = 4;

    /** What type of key are we dealing with? */
    private char algorithmVersion;
    /** Pre-agreed-upon "salt" to mix into our hash codes. */
    public static final byte[] SALT = "NaCl".getBytes();

    /**
     * Creates a new LicenseDecryptor, given an encrypted key.
     *
     * @param licenseString The key to decrypt.
     * @throws InvalidLicenseException If any of a wide variety of fatal errors occur, such
     *                                 as: bad characters; mismatched checksums; missing mandatory
     *                                 fields (such as product ID or company name); and possibly other conditions.
     */
    public DefaultLicenseDecryptor(String licenseString) throws InvalidLicenseException
    {
        ByteArrayParser parser = new ByteArrayParser(payloadForLicenseString(licenseString));
        try
        {
            productId = parser.readShort();
            version = parser.readShort();
            variant = parser.readByte();
            companyHash = parser.readByte();
            orderId = parser.readInteger();
            //* Expiration date is only present if enough bytes remain.
            if(parser.bytesRemaining() >= 8)
                expirationDate = new Date(parser.readLong().longValue());
        }
        catch(IOException err)
        {
            throw new InvalidLicenseException("License string was incorrectly formatted.", licenseString);
        }
    }

    public String toString()
    {
        return "DefaultLicenseDecryptor{" +
                "productId=" + productId +
                ", version=" + version +
                ", orderId=" + orderId +
                ", expirationDate=" + expirationDate +
                ", variant=" + variant +
                ", companyHash=" + companyHash +
                '}';
    }

    public byte[] payloadForLicenseString(String s) throws InvalidLicenseException
    {
        if(s == null || s.length() == 0)
            throw new InvalidLicenseException("License string is empty", s);

        //* Ignore case.
        s = s.toUpperCase();
        algorithmVersion = s.charAt(0);
        try
        {
            byte[] licenseStringBytes = licenseStringToBytes(s.substring(1));

            //* Split out the payload and hash.
            byte[] hashedBytes = new byte[HASH_LENGTH];
            byte[] payloadBytes = new byte[licenseStringBytes.length - hashedBytes.length];
            ByteArrayInputStream bIn = new ByteArrayInputStream(licenseStringBytes);
            bIn.read(hashedBytes, 0, hashedBytes.length);
            bIn.read(payloadBytes, 0, payloadBytes.length);

            //* Calculate hash code from payload (and secret value, if type C).
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            if(algorithmVersion == 'C')
            {
                md5.reset();
                md5.update(SALT);
            }
            byte[] payloadHashTmp = md5.digest(payloadBytes);

            //* Truncate the calculated digest to be the same length as what we appended to the key.
            byte[] payloadHash = new byte[HASH_LENGTH];
            System.arraycopy(payloadHashTmp, 0, payloadHash, 0, payloadHash.length);
            //* Reject any keys with mismatched hashes.
            if(!MessageDigest.isEqual(payloadHash, hashedBytes))
                throw new InvalidLicenseException(INVALID_LICENSE_STRING, s);
            return payloadBytes;
        }
        catch (NegativeArraySizeException err)
        {
            throw new InvalidLicenseException(INVALID_LICENSE_STRING, s);
        }
        catch(NumberFormatException err)
        {
            throw new InvalidLicenseException(INVALID_LICENSE_STRING, s);
        }
        catch (IllegalArgumentException err)
        {
            throw new InvalidLicenseException(INVALID_LICENSE_STRING, s);
        }
        catch(NoSuchAlgorithmException err)
        {
            throw new RuntimeException(err);
        }
    }
    
    /**
     * Converts an encrypted license string (key) into a byte array.
     *
     * @param s The key to convert.
     *
     * @return The bytes corresponding to the key.
     * @throws NumberFormatException If a B-type key is not a valid base-36 number.
     */
    protected byte[] licenseStringToBytes(String s) throws NumberFormatException, InvalidLicenseException
    {
        switch(algorithmVersion)
        {
            case 'B':
                BigInteger b = new BigInteger(s, 36);
                if(b.testBit(0))
                {
                    b = b.shiftRight(1);
                    b = b.negate();
                }
                else
                    b = b.shiftRight(1);
                return b.toByteArray();

            case 'C':
                return Base32.decode(s);

            default:
                throw new InvalidLicenseException("This license type is not supported. You may have switched the 'License Key' and 'Registered To' fields, or need to upgrade to a newer version of the product.", s);
        }
    }

    /**
     * Returns the product ID encoded into the key.
     *
     * @return The product ID.
     */
    public Number getProductId()
    {
        return productId;
    }

    /**
     * Returns the version of the product that the key is licensed for.
     *
     * @return The version number.
     */
    public Number getVersion()
    {
        return version;
    }

    /**
     * Returns the order ID associated with this key.
     *
     * @return The order ID.
     */
    public Number getOrderId()
    {
        return orderId;
    }

    /**
     * Returns a number indicating what variant of the product the key will
     * unlock.
     *
     * @return A number indicating which version/edition of the product the
     *         key corresponds to.
     */
    public Byte getVariant()
    {
        return variant;
    }

    /**
     * Returns a hash code of the "registered to" name with which this license
     * is associated.
     *
     * @return A hash code of the user name with which this key was generated.
     */
    public Byte getCompanyHash()
    {
        return companyHash;
    }

    /**
     * Returns the date after which this key no longer functions, or null if
     * there is no expiration date.
     *
     * @return The date after which keys based on this key no longer function -- or
     *         null if the key does not expire.
     */
    public Date getExpirationDate()
    {
        return expirationDate;
    }

    /**
     * Returns <code>true</code> if this license was registered with a given
     * string; in practice, this just returns whether the hash code of the name
     * matches another hash code that was generated with the name.
     *
     * @param licenseeName The string in question (probably the username with which
     *                     the customer registered the product).
     *
     * @return <code>true</code> if the name could actually have registered for
     *         this key (subject to the limitations of Java's hash code
     *         algorithm).
     */
    public boolean isRegisteredTo(String licenseeName)
    {
        if(licenseeName == null)
            throw new NullPointerException("licenseeName must not be null.");

        //* Take only the lowest-order byte.  
        byte b = (byte) licenseeName.hashCode();
        //* If it's below zero, negate it.
        b = (byte) Math.abs(b);
        //* If the lowest-order byte was Byte.MIN_VALUE, abs() leaves it at Byte.MIN_VALUE
        //* because of the narrowing cast back to byte.
        if(b == Byte.MIN_VALUE)
        {
            //* Accept a stored hash of Byte.MIN_VALUE; otherwise compare against Byte.MAX_VALUE.
            if (companyHash.byteValue() == Byte.MIN_VALUE)
                return true;
            else
                b = Byte.MAX_VALUE;
        }
        return b == companyHash;

    }

    /**
     * B- and C-type keys carry no order date: this returns the start of the epoch.
     *
     * @return The date of the order, never null.
     */
    public Date getOrderDate()
    {
        return new Date(0);
    }

    /**
     * This implementation just returns the maximum possible Java date.  Subclasses can change
     * this behavior.
     *
     * @return The maximum date for which releases should be accepted.
     */
    public long getMaxReleaseDate()
    {
        return Long.MAX_VALUE;
    }
}
