package com.nortetix.license.client;

/**
 * More copies on the network use one license than it allows.
 */
public class LicenseConflictException extends Exception
{
    public LicenseConflictException(String message)
    {
        super(message);
    }
}
