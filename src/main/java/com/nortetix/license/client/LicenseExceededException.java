package com.nortetix.license.client;

/**
 * The license does not cover this much use (for example the demo's recipient limit).
 */
public class LicenseExceededException extends InvalidLicenseException
{
    public LicenseExceededException(String message, License license)
    {
        super(message, license);
    }
}
