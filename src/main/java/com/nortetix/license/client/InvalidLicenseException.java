package com.nortetix.license.client;

/**
 * A license key, or the use made of it, was refused. The message says why.
 */
public class InvalidLicenseException extends Exception
{
    private final boolean possibleToRetry;

    public InvalidLicenseException(String message, String licenseKey)
    {
        this(message, false);
    }

    public InvalidLicenseException(String message, String licenseKey, String registeredTo)
    {
        this(message, false);
    }

    public InvalidLicenseException(String message, License license)
    {
        this(message, false);
    }

    /**
     * @param possibleToRetry true when the check could not be finished (for example the license
     *                        server was out of reach) and may pass on another try
     */
    public InvalidLicenseException(String message, boolean possibleToRetry)
    {
        super(message);
        this.possibleToRetry = possibleToRetry;
    }

    public boolean isPossibleToRetry()
    {
        return possibleToRetry;
    }
}
