/*
 * Holds one product license as an immutable value. It is built either straight from its fields or
 * from an encrypted key plus a registered-to name. In the second case a DefaultLicenseDecryptor
 * checks the name and unpacks the fields. Dates are kept as epoch milliseconds. Variant bytes map
 * to display names through a static lookup, and compareTo orders licenses mainly by variant.
 */
package com.nortetix.license.client;

import java.io.Serializable;

public class License implements Serializable, Comparable<License> {
    private final int orderID;
    private final short productCode;
    private final short version;
    /**
     * Epoch milliseconds; like the other dates, it is set once in a constructor and never changed.
     */
    private final long maxReleaseDate;
    /**
     * When decoded from a key that carries no expiration, this holds Long.MAX_VALUE instead of a
     * null date.
     */
    private final long expirationDate;
    private final long orderDate;
    private final byte variant;
    private final String encryptedKey;
    private final String registeredTo;

    public final static byte DEMO_VARIANT = 0;
    public final static byte STANDARD_VARIANT = 1;
    public final static byte ENTERPRISE_VARIANT = 2;
    public final static byte DEVELOPER_VARIANT = 3;
    public final static byte DEVELOPER_ENTERPRISE_VARIANT = 4;
    public final static byte FBA_ENTERPRISE_VARIANT = 5;
    public final static byte PROFESSIONAL_EDITION_VARIANT = 6;
    public final static byte FREE_VARIANT = 7;
    public final static int PORTFOLIO_PRODUCT_CODE = 35;

    public final static char ALGORITHM_VERSION_B = 'B';
    public final static char ALGORITHM_VERSION_C = 'C';
    public final static char ALGORITHM_VERSION_D = 'D';


    /**
     * Stores every argument as given, with no checks and no decryption; the key and name are not
     * compared against each other here.
     */
    public License(int paramOrderID, short paramProductCode, short paramVersion, byte paramVariant, long paramOrderDate, long paramExpirationDate, long paramMaxReleaseDate, String paramEncryptedKey, String paramRegisteredTo) {
        orderID = paramOrderID;
        productCode = paramProductCode;
        version = paramVersion;
        variant = paramVariant;
        orderDate = paramOrderDate;
        expirationDate = paramExpirationDate;
        maxReleaseDate = paramMaxReleaseDate;
        encryptedKey = paramEncryptedKey;
        registeredTo = paramRegisteredTo;
    }

    public License(String paramEncryptedKey, String paramRegisteredTo) throws IllegalArgumentException, InvalidLicenseException {
        encryptedKey = paramEncryptedKey;

        // Trimming before the check lets a name with leading or trailing spaces still match; a
        // null name reaches the decryptor unchanged.
        if (paramRegisteredTo != null) paramRegisteredTo = paramRegisteredTo.trim();

        DefaultLicenseDecryptor licenseDecryptor =
                new DefaultLicenseDecryptor(paramEncryptedKey);

        // A name mismatch throws before any other field is read from the decryptor; the exception
        // carries the key and the trimmed name.
        if (!licenseDecryptor.isRegisteredTo(paramRegisteredTo)) {
            throw new InvalidLicenseException("The license key is valid, but the registered to name was entered incorrectly.", encryptedKey, paramRegisteredTo);
        } else {
            registeredTo = paramRegisteredTo;
        }

        // The decryptor's numeric results are narrowed to int and short, so larger values would be
        // truncated.
        orderID = licenseDecryptor.getOrderId().intValue();
        productCode = licenseDecryptor.getProductId().shortValue();
        version = licenseDecryptor.getVersion().shortValue();
        variant = licenseDecryptor.getVariant();
        orderDate = licenseDecryptor.getOrderDate().getTime();
        // A missing expiration becomes the largest long, so a key without an expiry never yields a
        // null date.
        expirationDate = licenseDecryptor.getExpirationDate() == null ? Long.MAX_VALUE : licenseDecryptor.getExpirationDate().getTime();
        // Unlike the order and expiration dates, this value comes back from the decryptor already
        // as a long and is stored without conversion.
        maxReleaseDate = licenseDecryptor.getMaxReleaseDate();
    }

    public int getOrderID() {
        return orderID;
    }

    public short getProductCode() {
        return productCode;
    }

    public short getVersion() {
        return version;
    }

    public byte getVariant() {
        return variant;
    }

    public long getExpirationDate() {
        return expirationDate;
    }

    public long getMaxReleaseDate() {
        return maxReleaseDate;
    }

    public String getEncryptedKey() {
        return encryptedKey;
    }

    public String getRegisteredTo() {
        return registeredTo;
    }

    public String getVariantName() {
        return variantNameForByte(variant);
    }

    /**
     * Unknown bytes fall through to a generic name with the number appended, for example 9 gives
     * "Unknown License Type 9"; 0 gives "Demo version".
     */
    public static String variantNameForByte(final byte aVariant) {
        switch (aVariant) {
            case STANDARD_VARIANT:
                return "Standard License";
            case DEVELOPER_VARIANT:
                return "Developer License (Workgroup)";
            case DEVELOPER_ENTERPRISE_VARIANT:
                return "Solution Bundling License";
            case ENTERPRISE_VARIANT:
                return "Enterprise License";
            case FBA_ENTERPRISE_VARIANT:
                return "FBA Member License";
            case DEMO_VARIANT:
                return "Demo version";
            case PROFESSIONAL_EDITION_VARIANT:
                return "Professional Edition";
            case FREE_VARIANT:
                return "Free License";
        }
        return "Unknown License Type " + aVariant;
    }

    public boolean isPortfolio() {
        // Portfolio is identified only by product code 35, whatever the variant.
        return getProductCode() == PORTFOLIO_PRODUCT_CODE;
    }

    /**
     * Compares Licenses by variant value, except that a Developer License
     * sorts before Enterprise and Solution Bundling Licenses.
     */
    public int compareTo(License o) {
        final byte other = o.getVariant();
        if (this.variant == DEVELOPER_VARIANT &&
                (other == ENTERPRISE_VARIANT || other == DEVELOPER_ENTERPRISE_VARIANT)) {
            return -1;
        }
        // Byte subtraction always fits in an int, so there is no overflow. For example, Standard
        // (1) against Enterprise (2) gives -1. Developer (3) against Enterprise (2) would give 1
        // here but is caught above and returns -1.
        return this.variant - other;
    }

    @Override
    public String toString() {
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

    /**
     * Epoch milliseconds, taken from the decrypted order date or the constructor argument.
     */
    public long getOrderDate() {
        return orderDate;
    }
}
