/*
 * Immutable bundle of settings for a network license check. The fields are package-private, so
 * only classes in this package read them.
 */
package com.nortetix.license.client.network;

import com.nortetix.license.client.Registration;

/**
 * What a network license check sends about this copy, and how it may run offline.
 */
public class LicenseParams
{
    /**
     * Supplies the key, company name, store number and version name that are sent to the server.
     */
    final Registration registration;
    final String extraInfo;
    final boolean keepConnectionOpen;
    final String fmEnvironment;
    /**
     * Days a copy last accepted by the server may keep running while the server can't be reached;
     * LicensePluginModel turns this into milliseconds.
     */
    final int maxDaysOffline;
    final boolean updateFromDbEveryRequest;
    final boolean readOnly;

    public LicenseParams(Registration registration, String extraInfo, boolean keepConnectionOpen, String fmEnvironment,
                         int maxDaysOffline, boolean updateFromDbEveryRequest, boolean readOnly)
    {
        this.registration = registration;
        this.extraInfo = extraInfo;
        this.keepConnectionOpen = keepConnectionOpen;
        this.fmEnvironment = fmEnvironment;
        this.maxDaysOffline = maxDaysOffline;
        this.updateFromDbEveryRequest = updateFromDbEveryRequest;
        this.readOnly = readOnly;
    }
}
