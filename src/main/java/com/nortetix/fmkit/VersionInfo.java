package com.nortetix.fmkit;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A plug-in's version: the major version its license keys are for, the oldest major version
 * whose keys it still accepts, the version text and the date of the major release.
 */
public class VersionInfo {
    public final byte licenseVersion;
    public final byte minimumLicenseVersion;
    public final String stringVersion;
    public final Date majorReleaseDate;

    public VersionInfo(byte licenseVersion, byte minimumLicenseVersion, String stringVersion, Date majorReleaseDate) {
        this.licenseVersion = licenseVersion;
        this.minimumLicenseVersion = minimumLicenseVersion;
        this.stringVersion = stringVersion;
        this.majorReleaseDate = majorReleaseDate;
    }

    /**
     * @param majorReleaseDate the date as M/d/yyyy, for example "5/9/2017"
     */
    public VersionInfo(byte licenseVersion, byte minimumLicenseVersion, String stringVersion, String majorReleaseDate) {
        this(licenseVersion, minimumLicenseVersion, stringVersion, parseDate(majorReleaseDate));
    }

    private static Date parseDate(String date) {
        try {
            return new SimpleDateFormat("M/d/yyyy", Locale.US).parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a M/d/yyyy date: " + date, e);
        }
    }

    @Override
    public String toString() {
        return stringVersion;
    }
}
