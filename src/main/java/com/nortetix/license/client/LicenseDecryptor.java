/*
 * Read-only view of the fields decoded from a license key: product, version, order, variant and
 * company hash, and the expiration and order dates. It also checks a licensee name and gives a
 * latest release date as a long.
 */
package com.nortetix.license.client;

import java.util.Date;

/**
 * The fields decoded from a license key.
 */
public interface LicenseDecryptor
{
    Number getProductId();

    Number getVersion();

    Number getOrderId();

    Byte getVariant();

    Byte getCompanyHash();

    Date getExpirationDate();

    Date getOrderDate();

    boolean isRegisteredTo(String licenseeName);

    long getMaxReleaseDate();
}
