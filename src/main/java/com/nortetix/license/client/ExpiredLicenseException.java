package com.nortetix.license.client;

/**
 * The license, or the demo period, has run out.
 */
public class ExpiredLicenseException extends InvalidLicenseException
{
    public ExpiredLicenseException(String message, String encryptedKey)
    {
        super(message, encryptedKey);
    }
}
