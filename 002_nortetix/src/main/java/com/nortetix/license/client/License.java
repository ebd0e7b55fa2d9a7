package com.nortetix.license.client;

import java.io.Serializable;

/**
 * Represents an individual, unique license for this user.
 * Contains an int indicating order ID, a short with the product code, and a short with its version.
 */
public class License implements Serializable,Comparable
{
    public static final byte DEMO_VARIANT = 0;
    public static final byte STANDARD_VARIANT = 1;
    public static final byte ENTERPRISE_VARIANT = 2;
    public static final byte DEVELOPER_VARIANT = 3;
    public static final byte DEVELOPER_ENTERPRISE_VARIANT = 4;
    public static final byte FBA_ENTERPRISE_VARIANT = 5;

    public static final int PORTFOLIO_PRODUCT_CODE = 0x23;

    private final int orderID;
    private final short productCode;
    private final short version;
    private final byte variant;
    private final long expirationDate;
    private final long maxReleaseDate;
    private final String encryptedKey;
    private final String registeredTo;

    public License(int orderID,
                   short productCode,
                   short version,
                   byte variant,
                   long expirationDate,
                   long maxReleaseDate,
                   String encryptedKey,
                   String registeredTo)
    {
        this.orderID = orderID;
        this.productCode = productCode;
        this.version = version;
        this.variant = variant;
        this.expirationDate = expirationDate;
        this.maxReleaseDate = maxReleaseDate;
        this.encryptedKey = encryptedKey;
        this.registeredTo = registeredTo;
    }

    /**
     * Creates a new License, throwing an exception if the key is invalid.
     *
     * @param licenseKey The key to use
     * @param registeredTo The name with which this archive is registered.
     */
    public License(String licenseKey, String registeredTo) throws IllegalArgumentException, InvalidLicenseException
    {
        this.encryptedKey = licenseKey;
        DefaultLicenseDecryptor d = new DefaultLicenseDecryptor(licenseKey);
        if(!d.isRegisteredTo(registeredTo))
            throw new InvalidLicenseException("The license key is valid, but the registered to name was entered incorrectly.", licenseKey, registeredTo);
        this.registeredTo = registeredTo;
        orderID = d.getOrderId().intValue();
        this.productCode = d.getProductId().shortValue();
        this.version = d.getVersion().shortValue();
        this.variant = d.getVariant();
        this.expirationDate = d.getExpirationDate() == null ? Long.MAX_VALUE : d.getExpirationDate().getTime();
        this.maxReleaseDate = d.getMaxReleaseDate();
    }

    /**
     * @return Returns the order ID.
     */
    public int getOrderID()
    {
        return orderID;
    }

    /**
     * @return Returns the 16-bit product code.
     */
    public short getProductCode()
    {
        return productCode;
    }

    /**
     * @return Returns the 16-bit version number.
     */
    public short getVersion()
    {
        return version;
    }

    /**
     * @return Returns the license variant (see the static constants).
     */
    public byte getVariant()
    {
        return variant;
    }

    /**
     * @return Returns the unencrypted expiration date.
     */
    public long getExpirationDate()
    {
        return expirationDate;
    }

    /**
     * @return Returns the maximum release date covered by this key.
     */
    public long getMaxReleaseDate()
    {
        return maxReleaseDate;
    }

    /**
     * @return Returns the encrypted key String.
     */
    public String getEncryptedKey()
    {
        return encryptedKey;
    }

    /**
     * @return Returns the registeredTo name for this License.
     */
    public String getRegisteredTo()
    {
        return registeredTo;
    }

    public String getVariantName()
    {
        return variantNameForByte(variant);
    }

    /**
     * Returns a human-readable name for a license type indicated by the given byte.
     *
     * @param variant The type of the license (see the static constants).
     * @return A human-readable string indicating the type.
     */
    public static String variantNameForByte(byte variant)
    {
        switch(variant)
        {
            case DEMO_VARIANT:
                return "Demo version";
            case STANDARD_VARIANT:
                return "Standard License";
            case ENTERPRISE_VARIANT:
                return "Enterprise License";
            case DEVELOPER_VARIANT:
                return "Developer License (Workgroup)";
            case DEVELOPER_ENTERPRISE_VARIANT:
                return "Developer License (Enterprise)";
            case FBA_ENTERPRISE_VARIANT:
                return "FBA Member License";
            default:
                return "Unknown License Type "+variant;
        }
    }

    /**
     * @return Whether this license represents a Portfolio license.
     */
    public boolean isPortfolio()
    {
        return getProductCode() == PORTFOLIO_PRODUCT_CODE;
    }

    /**
     * Sorts licenses by their variant.
     *
     * @param o   The License to compare against.
     * @return    a negative integer, zero, or a positive integer as this
     *            object is less than, equal to, or greater than the specified object.
     */
    public int compareTo(Object o)
    {
        byte otherVariant = ((License)o).getVariant();
        //* Special rule: DEVELOPER keys are always less than
        //* ENTERPRISE and DEVELOPER_ENTERPRISE keys.
        if(variant == DEVELOPER_VARIANT && (otherVariant == ENTERPRISE_VARIANT || otherVariant == DEVELOPER_ENTERPRISE_VARIANT))
            return -1;
        return variant - otherVariant;
    }

    public String toString()
    {
        return "License{" +
                "orderID=" + orderID +
                ", productCode=" + productCode +
                ", version=" + version +
                ", maxReleaseDate=" + maxReleaseDate +
                ", expirationDate=" + expirationDate +
                ", variant=" + variant +
                ", encryptedKey='" + encryptedKey + '\'' +
                ", registeredTo='" + registeredTo + '\'' +
                '}';
    }
}
