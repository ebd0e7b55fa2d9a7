package com.nortetix.aws;

import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * The instance metadata service of the EC2 instance this runs on, at the address of the setting
 * {@value #ENDPOINT_PROPERTY} (by default the link-local address AWS serves it at). Off EC2 it
 * can't be reached, and the calls throw IOExceptions.
 */
public class InstanceMetadata {
    public static final String ENDPOINT_PROPERTY = "com.nortetix.aws.metadata";

    /** The text at the path, e.g. /latest/meta-data/iam/security-credentials/. */
    public static String getInfoForPath(String path) throws IOException {
        String base = System.getProperty(ENDPOINT_PROPERTY, "http://169.254.169.254");
        HttpURLConnection connection = (HttpURLConnection) IOUtils.toUrl(base + path).openConnection();
        connection.setConnectTimeout(1000);
        connection.setReadTimeout(1000);
        try (InputStream in = connection.getInputStream()) {
            return IOUtils.inputStreamAsString(in).trim();
        }
    }

    /** The IAM role of the instance (the first line of its security credentials). */
    public static String getIamRole() throws IOException {
        return getInfoForPath("/latest/meta-data/iam/security-credentials/").split("\n")[0].trim();
    }

    /** The AWS account the instance belongs to, from its identity document. */
    public static String getAwsAccountNumber() throws IOException {
        String document = getInfoForPath("/latest/dynamic/instance-identity/document");
        java.util.regex.Matcher account = java.util.regex.Pattern.compile("\"accountId\"\\s*:\\s*\"(\\d+)\"").matcher(document);
        if (!account.find()) throw new IOException("No accountId in the instance identity document");
        return account.group(1);
    }
}
