package com.nortetix.deployment;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * What a product is and which version: read from the deployment.properties resource that sits
 * beside its class. Keys: name, shortName, productCode, storeNumber, version, majorVersion,
 * minimumMajorVersion, majorReleaseDate and buildDate (M/d/yyyy), url.
 */
public class DeploymentInfo {
    public static final String FILE_NAME = "deployment.properties";

    private final Properties properties;

    private DeploymentInfo(Properties properties) {
        this.properties = properties;
    }

    /**
     * @throws IllegalStateException if there is no deployment.properties beside the class
     */
    public static DeploymentInfo getForClass(Class<?> theClass) {
        return load(theClass.getResource(FILE_NAME), theClass.getName());
    }

    /**
     * The running application's own deployment.properties, at the root of the class path.
     *
     * @throws IllegalStateException if there is none
     */
    public static DeploymentInfo getApplicationInstance() {
        return load(DeploymentInfo.class.getResource("/" + FILE_NAME), "the application");
    }

    private static DeploymentInfo load(URL resource, String owner) {
        if (resource == null) {
            throw new IllegalStateException("No " + FILE_NAME + " for " + owner);
        }
        Properties properties = new Properties();
        try (InputStream in = resource.openStream()) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + resource, e);
        }
        return new DeploymentInfo(properties);
    }

    public String getName() {
        return properties.getProperty("name");
    }

    public String getShortName() {
        return properties.getProperty("shortName");
    }

    public String getProductCode() {
        return properties.getProperty("productCode");
    }

    public short getStoreNumber() {
        return Short.parseShort(properties.getProperty("storeNumber").trim());
    }

    public String getVersion() {
        return properties.getProperty("version");
    }

    public byte getMajorVersion() {
        return Byte.parseByte(properties.getProperty("majorVersion").trim());
    }

    public byte getMinimumMajorVersion() {
        return Byte.parseByte(properties.getProperty("minimumMajorVersion", properties.getProperty("majorVersion")).trim());
    }

    public Date getMajorReleaseDate() {
        return date("majorReleaseDate");
    }

    public Date getBuildDate() {
        return date("buildDate");
    }

    public String getURL() {
        return properties.getProperty("url");
    }

    /** Name, version and build date in one line. */
    public String getSummary() {
        String buildDate = properties.getProperty("buildDate");
        return getName() + " " + getVersion() + (buildDate == null ? "" : " (built " + buildDate + ")");
    }

    private Date date(String key) {
        String value = properties.getProperty(key);
        if (value == null) return null;
        try {
            return new SimpleDateFormat("M/d/yyyy", Locale.US).parse(value.trim());
        } catch (ParseException e) {
            throw new IllegalStateException(FILE_NAME + ": " + key + " is not a M/d/yyyy date: " + value, e);
        }
    }
}
