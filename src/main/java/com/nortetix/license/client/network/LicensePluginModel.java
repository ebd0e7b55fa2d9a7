package com.nortetix.license.client.network;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.Registration;
import com.nortetix.io.IOUtils;
import com.nortetix.util.PropertiesHolder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;

/**
 * Client of the license server. The server's address is the system property
 * {@value #SERVER_PROPERTY}. A check POSTs the key and this copy's details as a form with
 * action=check; any 2xx answer accepts, any other answer refuses with the body as the reason. The
 * time of the last acceptance is kept, and while the server can't be reached a copy that was
 * accepted within maxDaysOffline days keeps running. close POSTs action=release.
 */
public class LicensePluginModel
{
    public static final String SERVER_PROPERTY = "com.nortetix.license.server";
    private static final Logger log = Logger.getLogger(LicensePluginModel.class.getName());

    private final LicenseParams params;
    private final PropertiesHolder properties;
    private final String lastCheckKey;

    private LicensePluginModel(LicenseParams params, PropertiesHolder properties)
    {
        this.params = params;
        this.properties = properties;
        this.lastCheckKey = "lastLicenseCheck." + params.registration.getStoreNumber();
    }

    public static LicensePluginModel getLicensePluginModel(LicenseParams params, PropertiesHolder properties) throws BackingStoreException
    {
        return new LicensePluginModel(params, properties);
    }

    public void checkLicense() throws InvalidLicenseException
    {
        try
        {
            post("check", 30000);
        }
        catch(IOException e)
        {
            long lastCheck = properties.getLong(lastCheckKey, 0);
            if(lastCheck > 0 && System.currentTimeMillis() - lastCheck < TimeUnit.DAYS.toMillis(params.maxDaysOffline))
            {
                log.log(Level.WARNING, "License server not reached; the last check passed on " + new java.util.Date(lastCheck), e);
                return;
            }
            throw new InvalidLicenseException("The license server could not be reached to check this license: " + e.getMessage(), true);
        }
        try
        {
            properties.putLong(lastCheckKey, System.currentTimeMillis());
        }
        catch(BackingStoreException e)
        {
            // The license was accepted; only the offline allowance can't be kept.
            log.log(Level.WARNING, "Could not keep the time of the license check", e);
        }
    }

    /** Tells the server that this copy no longer uses the license. */
    public void close(int timeoutMs)
    {
        try
        {
            post("release", timeoutMs);
        }
        catch(IOException | InvalidLicenseException e)
        {
            log.log(Level.INFO, "License release not confirmed", e);
        }
    }

    private void post(String action, int timeoutMs) throws IOException, InvalidLicenseException
    {
        String server = System.getProperty(SERVER_PROPERTY);
        if(server == null || server.isEmpty())
        {
            throw new IOException("no license server is set (" + SERVER_PROPERTY + ")");
        }
        Registration registration = params.registration;
        Map<String, String> form = new LinkedHashMap<>();
        form.put("action", action);
        form.put("licenseKey", registration.getLicenseKey());
        form.put("registeredTo", registration.getCompanyName());
        form.put("storeNumber", String.valueOf(registration.getStoreNumber()));
        form.put("version", registration.getVersionName());
        form.put("environment", params.fmEnvironment);
        form.put("extraInfo", params.extraInfo);
        form.values().removeIf(Objects::isNull);

        HttpURLConnection connection = (HttpURLConnection) new URL(server).openConnection();
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        IOUtils.postDataToUrlConnection(IOUtils.urlEncodeMap(form), connection);
        int status = connection.getResponseCode();
        if(status < 200 || status >= 300)
        {
            InputStream error = connection.getErrorStream();
            String reason = "";
            if(error != null)
            {
                try(error)
                {
                    reason = IOUtils.inputStreamAsString(error);
                }
            }
            throw new InvalidLicenseException(!reason.isEmpty() ? reason
                    : "The license server refused this license (HTTP " + status + ")", false);
        }
    }
}
