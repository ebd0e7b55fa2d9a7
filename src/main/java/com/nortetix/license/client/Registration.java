/*
 * Holds the product's required version and code together with the user's key and registered-to
 * name, and validates them in checkLicense. The License is built lazily and cached in
 * cachedLicense: a demo license when both key and name are empty, otherwise one decoded from key
 * and name. The first build also sets expirationDate, and later calls only re-run the product,
 * version and expiry checks. Changing the name or key clears the cache and any stored refusal, so
 * the next check starts over. getLicense, isDemo and isNetworkLicenseCheckRequired all reach
 * checkLicense through the cache.
 */
package com.nortetix.license.client;

import com.nortetix.deployment.DeploymentInfo;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A Registration represents a unique entity for which
 * license keys are generated.
 */
public class Registration implements Serializable
{
    private static final Logger log = Logger.getLogger(Registration.class.getName());

    private byte version;
    private byte minimumVersion;
    private String versionName;
    private Date majorReleaseDate;
    private Date buildDate;
    private short productCode;
    /** A refusal found outside checkLicense (network check, copies in conflict); checkLicense throws it. */
    private InvalidLicenseException licenseError;
    private boolean networkLicenseCheckRequired = true;
    private String licenseKey;
    private License cachedLicense;
    private String companyName;
    /**
     * Fixed when the object is created; the two-hour demo window is measured from it, and a clock
     * set earlier than it counts as expired for demo licenses.
     */
    private final long createdDate = System.currentTimeMillis();
    /**
     * Zero means not yet set; the first License build in checkLicense fills it, and Long.MAX_VALUE
     * means no expiry.
     */
    private long expirationDate = 0;
    /** If the archive is unable to register, should we require the presence of a demo license? */
    private boolean requireDemoLicense;
    /** 2 hours. */
    private static final long DEMO_TIMEOUT_MILLIS = 1000L * 60L * 60L * 2L;

    /**
     * Creates a new registration.
     * @param version The Major version number of this Zip.
     * @param productCode The 16-bit product code of this Zip.
     */
    public Registration(byte version, short productCode)
    {
        // Minimum and required version are equal here, so a key passes the version check only with
        // version 0 or at least this version.
        this(version, version, null, productCode, null, null);
    }

    /**
     * Creates a registration for a product version.
     * @param licenseVersion The major version that keys must be for.
     * @param minLicenseVersion The oldest major version whose keys are still accepted.
     * @param storeNumber The product code that keys must carry.
     */
    public Registration(byte licenseVersion, byte minLicenseVersion, String versionName, short storeNumber, Date majorReleaseDate, Date buildDate)
    {
        this.version = licenseVersion;
        this.minimumVersion = minLicenseVersion;
        this.versionName = versionName;
        this.productCode = storeNumber;
        this.majorReleaseDate = majorReleaseDate;
        this.buildDate = buildDate;
    }

    public Registration(DeploymentInfo deploymentInfo)
    {
        // Note that the deployment's version string becomes versionName, not the byte version.
        this(deploymentInfo.getMajorVersion(), deploymentInfo.getMinimumMajorVersion(), deploymentInfo.getVersion(),
             deploymentInfo.getStoreNumber(), deploymentInfo.getMajorReleaseDate(), deploymentInfo.getBuildDate());
    }

    public byte getMajorVersion()
    {
        return version;
    }

    public byte getMinimumMajorVersion()
    {
        return minimumVersion;
    }

    public String getVersionName()
    {
        return versionName;
    }

    public Date getMajorReleaseDate()
    {
        return majorReleaseDate;
    }

    public Date getBuildDate()
    {
        return buildDate;
    }

    public short getStoreNumber()
    {
        return productCode;
    }

    public void setInfo(String registeredTo, String key)
    {
        // Each setter clears the cached License and stored error, so the pair is validated afresh
        // on the next check.
        setCompanyName(registeredTo);
        setLicenseKey(key);
    }

    public void storeLicenseError(InvalidLicenseException licenseError)
    {
        this.licenseError = licenseError;
    }

    /** The demo (no key) is never checked over the network. */
    public boolean isNetworkLicenseCheckRequired()
    {
        // isDemo may run checkLicense through getLicense; if no License can be built, isDemo is
        // false and the flag alone decides.
        return networkLicenseCheckRequired && !isDemo();
    }

    public void setNetworkLicenseCheckRequired(boolean networkLicenseCheckRequired)
    {
        this.networkLicenseCheckRequired = networkLicenseCheckRequired;
    }

    public boolean isDemo()
    {
        try
        {
            // A key that cannot be decoded yields false here instead of an exception.
            return getLicense().getVariant() == License.DEMO_VARIANT;
        }
        catch(InvalidLicenseException e)
        {
            return false;
        }
    }

    public String getCompanyName()
    {
        return companyName;
    }

    public void setCompanyName(String companyName)
    {
        this.companyName = companyName;
        // Dropping the cache forces the next checkLicense to rebuild from the new name; a stored
        // refusal is discarded too.
        this.cachedLicense = null;
        this.licenseError = null;
    }

    public String getLicenseKey()
    {
        return licenseKey;
    }

    public void setLicenseKey(String key)
    {
        this.licenseKey = key;
        this.cachedLicense = null;
        this.licenseError = null;
    }

    public byte getVersion()
    {
        return version;
    }

    public void setVersion(byte version)
    {
        // Changes the version shown by getLicenseInfo and given to a demo license built later;
        // minimumVersion is untouched.
        this.version = version;
    }

    public void checkLicense() throws InvalidLicenseException
    {
        String licenseKey = getLicenseKey();
        String companyName = getCompanyName();
        // A stored refusal wins over everything else, even a cached, valid License.
        if(licenseError != null)
            throw licenseError;
        // Only a null key is refused here; an empty key with an empty name still takes the demo
        // path below.
        if(licenseKey == null && requireDemoLicense)
            throw new InvalidLicenseException("This product must be registered with a valid license key from http://www.license-vendor.example.",
                    licenseKey);
        if(cachedLicense == null)
        {
            // The built demo license carries this registration's own product code and version, so
            // the product check below passes for it.
            if((licenseKey == null || licenseKey.length() == 0) &&
               (companyName == null || companyName.length() == 0))
                cachedLicense = new License(0, productCode, (short)version, License.DEMO_VARIANT, createdDate, System.currentTimeMillis() + DEMO_TIMEOUT_MILLIS,
                                    Long.MAX_VALUE, null, null);
            else
                cachedLicense = new License(licenseKey, companyName);

            // Demo expiry starts at createdDate plus two hours, e.g. created at t gives t +
            // 7,200,000 ms. A value already set before this first check is kept instead, and
            // either is lowered to the license's own expiry if that is earlier.
            if(cachedLicense.getVariant() == License.DEMO_VARIANT)
            {
                log.info("Registered successfully with demo license; will run for two hours after launch.");
                if(getExpirationDate() == 0)
                {
                    setExpirationDate(createdDate + DEMO_TIMEOUT_MILLIS);
                    log.log(Level.INFO, "Expiration date "+new Date(getExpirationDate()));
                }
                if(cachedLicense.getExpirationDate() < getExpirationDate())
                    setExpirationDate(cachedLicense.getExpirationDate());
            }
            else
            {
                log.fine("Registered successfully.");
                // A non-demo key overwrites any earlier value; a key without a date gives
                // Long.MAX_VALUE.
                setExpirationDate(cachedLicense.getExpirationDate());
            }
        }

        //* Determine if the key has expired; throw an exception if so.
        boolean isExpired = System.currentTimeMillis() > expirationDate ||
                            ( cachedLicense.getVariant() == License.DEMO_VARIANT &&
                              //* The clock is earlier than the creation time of this registration.
                              System.currentTimeMillis() < createdDate);
        // Portfolio licenses skip the product-code, version and expiry checks; only a demo variant
        // or a version other than 1 is refused.
        if(cachedLicense.isPortfolio())
        {
    		if(cachedLicense.getVariant() == License.DEMO_VARIANT || cachedLicense.getVersion() != 0x01)
            {
                throw new InvalidLicenseException("Portfolio licenses cannot use DEMO variants, and cannot have version " +
                                                  "numbers which are not '1'", cachedLicense);
    		}
        }
        else if(productCode != cachedLicense.getProductCode())
		    throw new InvalidLicenseException("License key provided is for a different product (expected "+productCode+"; found "+cachedLicense.getProductCode()+")", licenseKey, companyName);
        else
        {
            // Version 0 always passes; with minimum 5, a key for version 4 is refused and one for
            // 6 accepted.
            if(cachedLicense.getVersion() > 0 && cachedLicense.getVersion() < minimumVersion)
                throw new InvalidLicenseException("License is for an older product version.", licenseKey, companyName);
            // Both cases throw ExpiredLicenseException; only the message differs between the demo
            // and key-based licenses.
            if(isExpired)
            {
                if (cachedLicense.getVariant() == License.DEMO_VARIANT)
                    throw new ExpiredLicenseException("DEMO mode expired! (" + productCode + ") You can continue to run in demo mode by " +
                                                      "restarting FileMaker, or you can register with a valid license key. Visit " +
                                                      "http://www.license-vendor.example to obtain a license key.",cachedLicense.getEncryptedKey());
                else
                    throw new ExpiredLicenseException("This license key expired on "+new Date(getExpirationDate()),cachedLicense.getEncryptedKey());
            }
        }
    }

    public String getLicenseInfo()
    {
        try
        {
            // Any refusal throws before cachedLicense is read, and the catch returns its message
            // as the info text.
            checkLicense();
            StringBuffer result = new StringBuffer();
    	    result.append("Major Version: ").append(getVersion()).append("\n");
            result.append("Type: ").append(cachedLicense.getVariantName()).append("\n");
            result.append("Registered To: ").append(cachedLicense.getRegisteredTo()).append("\n");
            // Long.MAX_VALUE stands for no expiry, so the date line is left out.
            if(expirationDate != Long.MAX_VALUE)
            {
                String text = cachedLicense.isPortfolio() ? "Portfolio renewal date: " : "Expires on: ";
                result.append(text).append(DateFormat.getDateTimeInstance().format(new Date(expirationDate))).append("\n");
            }
            return result.toString();
        }
        catch(InvalidLicenseException e)
        {
            return e.getMessage();
        }
    }

    /**
     * Returns the cached License for this registration, calling {@link #checkLicense()} first if none is cached.
     * Validation failures of a license that could be created are logged, not thrown.
     *
     * @return The cached License.
     * @throws InvalidLicenseException if no License could be created from the key.
     */
    public License getLicense() throws InvalidLicenseException
    {
        // Once a License is cached it is returned without re-checking, so a later stored refusal
        // is not seen here.
        if(cachedLicense == null)
        {
            try
            {
                checkLicense();
            }
            catch(InvalidLicenseException e)
            {
                log.log(Level.FINER, "License is invalid", e);
                // Rethrown only when the failure came before a License existed, such as a bad key
                // or a name mismatch; refusals after creation, like expiry, still return the
                // License.
                if(cachedLicense == null)
                    throw e;
            }
        }
        return cachedLicense;
    }

    /**
     * @return The date on which this license will expire.
     */
    public long getExpirationDate()
    {
        return expirationDate;
    }

    public void setExpirationDate(long expirationDate)
    {
        // Set before the first check, a nonzero value becomes the demo cap; a non-demo key
        // overwrites it.
        this.expirationDate = expirationDate;
    }

    public boolean isRequireDemoLicense()
    {
        return requireDemoLicense;
    }

    public void setRequireDemoLicense(boolean requireDemoLicense)
    {
        // Takes effect only when the key is null; an empty key is not refused by this flag.
        this.requireDemoLicense = requireDemoLicense;
    }
}
