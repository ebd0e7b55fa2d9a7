package com.nortetix.aws;

import com.nortetix.aws.exception.AWSRuntimeException;
import com.nortetix.aws.exception.AccessDeniedException;
import com.nortetix.aws.iam.AssumeRole;
import com.nortetix.aws.iam.AssumeRoleResult;
import com.nortetix.aws.iam.Credentials;
import com.nortetix.aws.iam.GetRole;
import com.nortetix.aws.iam.GetUser;
import com.nortetix.aws.iam.User;
import com.nortetix.io.IOUtils;
import com.nortetix.security.EncryptionUtils;
import com.nortetix.shared.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Signer {

    private static final Logger log = Logger.getLogger(Signer.class.getName());

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * Within this class, used only for the HMAC-SHA1 helper.
     */
    protected static final Charset ENCODING = StandardCharsets.ISO_8859_1;

    /**
     * Cached instance of Signer credentials.
     */
    private static Signer cachedSigner = null;

    /**
     * The name of an IAM role.
     */
    private static String roleName = null;

    /**
     * Time of day millis when cachedSigner expires.
     */
    private static long cacheExpires = -1;

    /**
     * The access key, the secret key and the user session token for temporary access.
     */
    private final String accessKey, secretKey, sessionToken;

    /**
     * Set only through setDevPayInfo.
     */
    private String userToken;

    private String productToken;

    private Region defaultRegion;

    private boolean sandbox;

    private String awsAccountId;

    /**
     * Creates a signer to represent AWS security credentials.
     * @param accessKey Key Id assigned to user or role.
     * @param secretKey Secret key associated with accessKeyId
     */
    public Signer(@NotNull String accessKey, @NotNull String secretKey) {
        this(accessKey, secretKey, null, null);
    }

    /**
     * Creates a signer to represent AWS security credentials.
     * @param accessKey Key Id assigned to user or role.
     * @param secretKey Secret key associated with accessKeyId
     * @param sessionToken user session token for temporary access
     */
    public Signer(@NotNull String accessKey, @NotNull String secretKey, @Nullable String sessionToken) {
        this(accessKey, secretKey, sessionToken, null);
    }

    /**
     * Creates a signer to represent AWS security credentials.
     * @param accessKey Key Id assigned to user or role.
     * @param secretKey Secret key associated with accessKeyId
     * @param defaultRegion optional default region to use for service requests.
     */
    public Signer(@NotNull String accessKey, @NotNull String secretKey, @Nullable Region defaultRegion) {
        this(accessKey, secretKey, null, defaultRegion);
    }

    /**
     * Creates a signer to represent AWS security credentials.
     * @param accessKey Key Id assigned to user or role.
     * @param secretKey Secret key associated with accessKeyId
     * @param sessionToken user session token for temporary access
     * @param defaultRegion optional default region to use for service requests.
     */
    public Signer(@NotNull String accessKey, @NotNull String secretKey, @Nullable String sessionToken, @Nullable Region defaultRegion) {
        this.awsAccountId = null;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.sessionToken = sessionToken;
        this.defaultRegion = defaultRegion;
    }

    @NotNull
    public String getAccessKey() {
        return accessKey;
    }

    @NotNull
    public String getSecretKey() {
        return secretKey;
    }

    /**
     * Key and payload are encoded as ISO-8859-1 here, while the V2 and V4 signatures use UTF-8.
     */
    public String generateHmacSha1String(String payload) {
        byte[] bytes = generateHmacSha1Bytes(secretKey.getBytes(ENCODING), payload.getBytes(ENCODING));
        return Base64.getEncoder().encodeToString(bytes);
    }

    public String getUserToken() {
        return userToken;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getProductToken() {
        return productToken;
    }

    /**
     * Signs the current request for version 4 signatures.
     *
     * @param connection    the connection for this call.
     * @param region        to be used for signing, overriding any other source it might be defined in.
     * @param serviceName   the service name
     * @param payload       the request payload
     * @throws IOException
     */
    public void signRequestV4(HttpURLConnection connection, Region region, String serviceName, @Nullable byte[] payload) throws IOException {
        // A null array stays null and is later signed as an empty body.
        signRequestV4(connection, region, serviceName, payload == null ? null : new ByteArrayInputStream(payload));
    }

    /**
     * Signs the current request for version 4 signatures.
     * @param connection    the connection for this call.
     * @param region        to be used for signing, overriding any other source it might be defined in.
     * @param serviceName   the service name
     * @param payload       the request payload
     * @throws IOException
     */
    public void signRequestV4(HttpURLConnection connection, Region region, String serviceName, @Nullable InputStream payload) throws IOException {

        final URL url = connection.getURL();
        final Map<String, String> queryParams;
        if (url.getQuery() == null) {
            queryParams = Collections.emptyMap();
        }
        else {
            String[] keyValues = url.getQuery().split("&");
            queryParams = new HashMap<>(keyValues.length);

            // Duplicate keys keep the last value. A parameter without '=' keeps its raw, undecoded
            // name and a null value.
            for (String eachParam : keyValues) {
                final String key;
                final String value;
                int mark1 = eachParam.indexOf('=');
                if (mark1 == -1) {
                    key = eachParam;
                    value = null;
                }
                else {
                    key = URLDecoder.decode(eachParam.substring(0, mark1), "UTF-8");
                    value = URLDecoder.decode(eachParam.substring(mark1+1), "UTF-8");
                }
                queryParams.put(key, value);
            }
        }
        signRequestV4(connection, region, serviceName, queryParams, payload);
    }


    /**
     * Signs the current request for version 4 signatures.
     *
     * @param connection  the connection for this call.
     * @param region      to be used for signing, overriding any other source it might be defined in.
     * @param serviceName the service name
     * @param queryParams the query parameters of the request
     * @param payload     the request payload
     * @throws IOException unexpected
     */
    public void signRequestV4(HttpURLConnection connection, Region region, String serviceName, @NotNull Map<String, String> queryParams, @Nullable InputStream payload) throws IOException {
        signRequestV4(connection, region, serviceName, queryParams, payload, false);
    }

    /**
     * Signs the current request for version 4 signatures.
     *
     * @param connection    the connection for this call.
     * @param region        to be used for signing, overriding any other source it might be defined in.
     * @param serviceName   the service name
     * @param queryParams   the query parameters of the request
     * @param payload       the request payload
     * @param seedSignature whether this will be used as a seed signature
     * @throws IOException unexpected
     */
    public void signRequestV4(HttpURLConnection connection, Region region, String serviceName, @NotNull Map<String, String> queryParams, @Nullable InputStream payload, boolean seedSignature) throws IOException {
        SigningResult result = createV4Signature(connection, region, serviceName, queryParams, payload, seedSignature, sessionToken);

        // SignedHeaders is the same semicolon-joined list that was hashed, so a header added to
        // the connection after this point is not covered.
        String authHeader = "AWS4-HMAC-SHA256 Credential=" + accessKey + "/" + result.credentialScope + ", SignedHeaders=" + result.signedHeaders + ", Signature=" + result.signature;
        connection.addRequestProperty("Authorization", authHeader);
        // Added after signing, but createV4Signature already included it in the signed headers.
        if (sessionToken != null) {
            connection.addRequestProperty("X-Amz-Security-Token", sessionToken);
        }
    }

    public static class SigningResult {
        public String credentialScope;
        public String signedHeaders;
        public String signature;
    }

    /**
     * Signs the current request for version 4 signatures, but does not add the authorization headers to the request.
     *
     * @param connection    the connection for this call.
     * @param region        to be used for signing, overriding any other source it might be defined in.
     * @param serviceName   the service name
     * @param queryParams   the query parameters of the request
     * @param payload       the request payload
     * @param seedSignature whether this will be used as a seed signature
     * @throws IOException unexpected
     */

    @NotNull
    public SigningResult createV4Signature(HttpURLConnection connection, Region region, String serviceName, @NotNull Map<String, String> queryParams, @Nullable InputStream payload, boolean seedSignature, String sessionToken) throws IOException {

        URL url = connection.getURL();

        // CanonicalQueryString
        final String canonicalQuery;
        // The canonical query comes from queryParams only when the URL itself has a query.
        // Parameters passed for a URL without one are left out of the signature.
        if (url.getQuery() == null) {
            canonicalQuery = "";
        }
        else {
            TreeMap<String, String> sortedParams = new TreeMap<>(queryParams);
            canonicalQuery = IOUtils.urlEncodeMap(sortedParams);
        }

        // HttpURLConnection returns its request properties as an unmodifiable map, so they are
        // copied before the host entry is added. Every property already set is signed, so all
        // headers must be in place before signing and left unchanged afterwards. Signing the same
        // connection twice would also sign the first Authorization header.
        Map<String, List<String>> requestProperties = new HashMap<>(connection.getRequestProperties());
        // The host is signed as HttpURLConnection sends it: with the port when the URL names one
        // other than the protocol's default.
        requestProperties.put("host", Collections.singletonList(url.getPort() == -1 || url.getPort() == url.getDefaultPort() ? url.getHost() : url.getHost() + ":" + url.getPort()));

        SortedMap<String, List<String>> sortedHeaders = new TreeMap<>();
        // Names are trimmed and lower-cased before sorting. Two properties that differ only in
        // case collapse to one entry, and which one survives depends on HashMap iteration order.
        for (Map.Entry<String, List<String>> entry : requestProperties.entrySet()) {
            String key = entry.getKey().trim().toLowerCase();
            sortedHeaders.put(key, entry.getValue());
        }

        List<String> dateTimeValues = sortedHeaders.get("x-amz-date");
        String dateTimeHeader = (dateTimeValues == null || dateTimeValues.size() == 0) ? null : dateTimeValues.get(0);
        final String dateHeader;
        // New formatters are created per call, as SimpleDateFormat is not thread-safe. Both are
        // pinned to UTC so the header and the scope date agree.
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        dateTimeFormat.setTimeZone(UTC);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        dateFormat.setTimeZone(UTC);
        // With no x-amz-date header, the current time is used and the same value is added to the
        // connection, so the sent header matches the signed one. Otherwise only the first value is
        // read, and the scope date is that value re-formatted from "yyyyMMdd'T'HHmmss'Z'" to
        // "yyyyMMdd".
        if (dateTimeHeader == null) {
            Date now = new Date();
            dateHeader = dateFormat.format(now);
            dateTimeHeader = dateTimeFormat.format(now);
            sortedHeaders.put("x-amz-date", Collections.singletonList(dateTimeHeader));
            connection.addRequestProperty("x-amz-date", dateTimeHeader);
        }
        else {
            try {
                dateHeader = dateFormat.format(dateTimeFormat.parse(dateTimeHeader));
            }
            catch (ParseException e) {
                throw new IllegalArgumentException("x-amz-date header value is not parseable: " + dateTimeHeader);
            }
        }
        // The token is signed here, but signRequestV4 puts it on the connection only after
        // signing. Callers using createV4Signature directly must send X-Amz-Security-Token
        // themselves, with this same value.
        if (sessionToken != null) {
            sortedHeaders.put("x-amz-security-token", Collections.singletonList(sessionToken));
        }

        String allHeadersDelim = "";
        StringBuilder allHeaders = new StringBuilder();
        StringBuilder canonicalHeadersSb = new StringBuilder();
        for (Map.Entry<String, List<String>> entry : sortedHeaders.entrySet()) {
            String key = entry.getKey();
            allHeaders.append(allHeadersDelim).append(key);
            allHeadersDelim = ";";
            // Each header becomes "name:v1,v2" with trimmed values and a trailing newline. The
            // canonical string then adds one more newline, leaving an empty line before the
            // signed-header list.
            canonicalHeadersSb.append(key + ":");
            String valDelim = "";
            for (String eachHeader : entry.getValue()) {
                String trimmedValue = eachHeader.trim();
                canonicalHeadersSb.append(valDelim).append(trimmedValue);
                valDelim = ",";
            }
            canonicalHeadersSb.append('\n');
        }
        String canonicalHeaders = canonicalHeadersSb.toString();
        String signedHeaders = allHeaders.toString();

        // Compute hash of request body. This is expensive for large requests
        final String payloadHash;
        // A seed signature signs the fixed streaming marker instead of a body hash, so payload is
        // not read at all in that case.
        if (seedSignature) {
            payloadHash = "STREAMING-AWS4-HMAC-SHA256-PAYLOAD";
        }
        else {
            // A null payload is hashed as an empty body.
            if (payload == null) {
                payload = new ByteArrayInputStream(new byte[0]);
            }
            byte[] sha256Digest = EncryptionUtils.generateSHA256Digest(payload);
            payloadHash = EncryptionUtils.toHex(sha256Digest);
        }

        // Task 1.  Create a canonical request for Signature Version 4.
        String canonicalPath = url.getPath();
        // An empty path is signed as "/".
        if (canonicalPath.length() == 0) {
            canonicalPath = "/";
        }
        String httpRequestMethod = connection.getRequestMethod();
        String canonicalString =
                httpRequestMethod + '\n' +
                    canonicalPath + '\n' +
                    canonicalQuery + '\n' +
                    canonicalHeaders + '\n' +
                    signedHeaders + '\n' +
                    payloadHash;

        byte[] sha256Digest = EncryptionUtils.generateSHA256Digest(new ByteArrayInputStream(canonicalString.getBytes(StandardCharsets.US_ASCII)));
        String hashedCanonicalRequest = EncryptionUtils.toHex(sha256Digest);

        // Task 2. Create a string to sign for Signature Version 4.
        String credentialScope = getScope(region, serviceName, dateHeader);
        String stringToSign =
                "AWS4-HMAC-SHA256\n" +
                    dateTimeHeader + '\n' +
                    credentialScope + '\n' +
                    hashedCanonicalRequest;

        // Task 3. Calculate the signature for AWS Signature Version 4.
        byte[] signingKey = getSignatureKey(dateHeader, region.code, serviceName);

        byte[] signatureBytes = EncryptionUtils.HmacSHA256(stringToSign.getBytes(StandardCharsets.UTF_8), signingKey);
        String signature = EncryptionUtils.toHex(signatureBytes);
        SigningResult result = new SigningResult();
        result.credentialScope = credentialScope;
        result.signedHeaders = signedHeaders;
        result.signature = signature;
        return result;
    }

    /**
     * For a date stamp D, region code R and service "s3" this gives "D/R/s3/aws4_request". The
     * same string goes into the string to sign and the Authorization header.
     */
    public String getScope(Region region, String serviceName, String dateHeader) {
        return dateHeader + '/' + region.code + '/' + serviceName + "/aws4_request";
    }

    /**
     * @param inputUrl      the URL to sign
     * @param requestMethod HTTP request method of connection
     * @param queryParams   the query parameters of the request
     * @return the signed URL
     * @throws IOException
     * @deprecated in favor of the {@link #signRequestV2WithHeaders(HttpURLConnection, Map)} way of signing.
     */
    @Deprecated
    public URL signRequestV2WithQueryParams(URL inputUrl, String requestMethod, Map<String, String> queryParams) throws IOException {
        // A copy, so the caller's map is not changed. LinkedHashMap keeps the caller's order,
        // followed by the added signing parameters, with Signature last in the URL.
        Map<String, String> queryParamsCopy = new LinkedHashMap<>(queryParams);

        String signature = calculateV2Signature(inputUrl, requestMethod, queryParamsCopy);
        queryParamsCopy.put("Signature", signature);

        String queryString = IOUtils.urlEncodeMap(queryParamsCopy);
        return new URL(inputUrl, inputUrl.getPath() + "?" + queryString);
    }

    /**
     * Adds AWS v2 headers to the provided connection.
     *
     * @param connection   the connection.
     * @param queryParams  the query parameters of the request
     * @throws IOException
     */
    public void signRequestV2WithHeaders(HttpURLConnection connection, Map<String, String> queryParams) throws IOException {
        // The parameters added during signing stay in this copy and are never sent. Only the
        // signature and x-amz-date reach the connection.
        Map<String, String> queryParamsCopy = new HashMap<>(queryParams);
        String signature = calculateV2Signature(connection.getURL(), connection.getRequestMethod(), queryParamsCopy);

        // setRequestProperty replaces any earlier Authorization value, whereas the V4 path adds
        // another.
        connection.setRequestProperty("Authorization", "AWS " + getAccessKey() + ":" + signature);
        // Locale.US keeps day and month names in English. The JVM default time zone is used, and
        // "Z" prints it as a numeric offset.
        DateFormat httpDateFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z", Locale.US);
        connection.addRequestProperty("x-amz-date", httpDateFormat.format(System.currentTimeMillis()));
    }

    /**
     * This adds AWSAccessKeyId, Timestamp, SignatureVersion, SignatureMethod and, with a session
     * token, SecurityToken to the given map, so callers pass a copy.
     */
    private String calculateV2Signature(URL inputUrl, String requestMethod, Map<String, String> queryParams) {
        final String host;
        // getPort() is -1 when the URL names no port. The port is included only when it is
        // explicit and not the scheme default: ":8443" on https is kept, ":443" is not.
        if (inputUrl.getPort() != -1 && inputUrl.getPort() != inputUrl.getDefaultPort()) {
            host = inputUrl.getHost() + ":" + inputUrl.getPort();
        }
        else {
            host = inputUrl.getHost();
        }

        final String path;
        if (inputUrl.getPath().length() == 0) {
            path = "/";
        }
        else {
            path = inputUrl.getPath();
        }

        queryParams.put("AWSAccessKeyId", accessKey);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dateFormat.setTimeZone(UTC);
        Date requestDate = new Date();
        queryParams.put("Timestamp", dateFormat.format(requestDate));
        queryParams.put("SignatureVersion", "2");
        queryParams.put("SignatureMethod", "HmacSHA256");
        if (sessionToken != null) {
            queryParams.put("SecurityToken", sessionToken);
        }
        // TODO does the sigver support multivalued query params? it doesnt look like it
        TreeMap<String, String> sortedParams = new TreeMap<>(queryParams);
        String delim = "";
        StringBuilder formattedQueryString = new StringBuilder();
        for (Map.Entry<String, String> entry : sortedParams.entrySet()) {
            formattedQueryString.append(delim)
                    .append(entry.getKey())
                    .append('=')
                    .append(AwsRequest.encode(entry.getValue()));
            delim = "&";
        }
        String canonicalString = requestMethod + "\n" +
                host.toLowerCase() + "\n" +
                path + "\n" +
                formattedQueryString.toString();

        // The V2 signature is the Base64 of HMAC-SHA256 over the canonical string, keyed with the
        // secret key as UTF-8 bytes.
        byte[] sha256 = EncryptionUtils.HmacSHA256(canonicalString.getBytes(StandardCharsets.UTF_8), secretKey.getBytes(StandardCharsets.UTF_8));

        return Base64.getEncoder().encodeToString(sha256);
    }

    /**
     * Each step is an HMAC-SHA256 keyed by the previous result, in the fixed order date, region,
     * service, "aws4_request". Changing that order or the "AWS4" prefix yields a different key.
     * dateStamp must be the same yyyyMMdd value used in the credential scope.
     */
    public byte[] getSignatureKey(String dateStamp, String regionName, String serviceName) {
        byte[] kSecret = ("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8);
        byte[] kDate = EncryptionUtils.HmacSHA256(dateStamp.getBytes(StandardCharsets.UTF_8), kSecret);
        byte[] kRegion = EncryptionUtils.HmacSHA256(regionName.getBytes(StandardCharsets.UTF_8), kDate);
        byte[] kService = EncryptionUtils.HmacSHA256(serviceName.getBytes(StandardCharsets.UTF_8), kRegion);
        byte[] kSigning = EncryptionUtils.HmacSHA256("aws4_request".getBytes(StandardCharsets.UTF_8), kService);
        return kSigning;
    }


    /**
     * Checked exceptions from the JCE are rethrown unchecked.
     */
    private static byte[] generateHmacSha1Bytes(byte[] amazonSecretKey, byte[] payload) {
        try {
            SecretKeySpec key = new SecretKeySpec(amazonSecretKey, "HmacSHA1");
            Mac mac = Mac.getInstance(key.getAlgorithm());
            mac.init(key);
            return mac.doFinal(payload);
        }
        catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }

    public void setDevPayInfo(String userToken, String productToken) {
        this.userToken = userToken;
        this.productToken = productToken;
    }

    public Signer setDefaultRegion(Region defaultRegion) {
        this.defaultRegion = defaultRegion;
        return this;
    }

    @Nullable
    public Region getDefaultRegion() {
        return defaultRegion;
    }

    /**
     * @return true if calls should be allowed to use the sandbox server; false otherwise; default false
     */
    public boolean isSandbox() {
        return sandbox;
    }

    /**
     * @param sandbox true if calls should be allowed to use the sandbox server; false otherwise; default false
     */
    public void setSandbox(boolean sandbox) {
        this.sandbox = sandbox;
    }

    /**
     * Creates a Signer instance for getting the name of the specified IAM role to assume.
     *
     * @return the Signer instance
     * @throws IOException unexpected
     */
    public static Signer getSignerForRole() throws IOException {
        return getSignerForRole(null, null);

    }

    /**
     * Creates a Signer instance for getting the name of the specified IAM role to assume.
     *
     * @param roleSessionName the name given to the session being created; optional unless you want to use --role-arn
     * @param roleArn         the ARN of the IAM role to use for the session; optional unless you want to use --role-session-name
     * @return the Signer instance
     * @throws IOException unexpected
     */
    public static Signer getSignerForRole(@Nullable String roleSessionName, @Nullable String roleArn) throws IOException {
        // The session name and ARN go together: both null, or both set.
        if ((roleArn != null && roleSessionName == null) || (roleArn == null && roleSessionName != null)) {
            throw new IllegalArgumentException("roleSessionName and roleArn must both be null, or neither null.");
        }
        // Lookup order: system properties aws.accessKeyId, AWS_ACCESS_KEY, AWS_ACCESS_KEY_ID, then
        // the AWS_ACCESS_KEY_ID environment variable. The first non-null value wins.
        String accessKey = System.getProperty("aws.accessKeyId");
        if (accessKey == null) {
            accessKey = System.getProperty("AWS_ACCESS_KEY");
        }
        if (accessKey == null) {
            accessKey = System.getProperty("AWS_ACCESS_KEY_ID");
        }
        if (accessKey == null) {
            accessKey = System.getenv("AWS_ACCESS_KEY_ID");
        }
        log.fine("accessKey: " + accessKey);

        String secretKey = System.getProperty("aws.secretKey");

        if (secretKey == null) {
            secretKey = System.getProperty("AWS_SECRET_ACCESS_KEY");
        }
        if (secretKey == null) {
            secretKey = System.getenv("AWS_SECRET_ACCESS_KEY");
        }

        // The cache is reused while unexpired if no access key is configured, or the configured
        // access key and secret key match it. The role arguments play no part in the match.
        if (cachedSigner != null && cacheExpires > System.currentTimeMillis() && (accessKey == null || accessKey.equals(cachedSigner.getAccessKey())
                && (secretKey == null || secretKey.equals(cachedSigner.getSecretKey())))) {
            if (log.isLoggable(Level.FINE)) {
                log.fine("Returning cachedSigner; it is valid until " + new Date(cacheExpires));
            }
            return cachedSigner;
        }
        log.fine("Generating new signer object");
        // The session token is read only from the environment, never from system properties or the
        // credentials file.
        String sessionToken = System.getenv("AWS_SESSION_TOKEN");
        log.fine("sessionToken is " + (sessionToken == null ? "null" : sessionToken.length() + " characters"));
        if (accessKey == null || secretKey == null) {
            if (accessKey != null) {
                log.warning("An access key property was set, but not a secret key. Be sure to set the AWS_SECRET_ACCESS_KEY system property if you are trying to test outside an EC2 environment.");
            }
            if (secretKey != null) {
                log.warning("A secret key property was set, but not an access key. Be sure to set the AWS_ACCESS_KEY system property if you are trying to test outside an EC2 environment.");
            }
            File awsDir = new File(System.getProperty("user.home"), ".aws");
            File credentialsFile = new File(awsDir, "credentials");
            // Only lines starting exactly with "aws_access_key_id =" or "aws_secret_access_key ="
            // are read. Profile headers are ignored, so the last matching line in the file wins,
            // and values found here replace any taken from properties.
            if (credentialsFile.exists()) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(credentialsFile), StandardCharsets.UTF_8))) {
                    String eachLine;
                    while ((eachLine = reader.readLine()) != null) {
                        if (eachLine.startsWith("aws_access_key_id =")) {
                            accessKey = eachLine.substring("aws_access_key_id =".length()).trim();
                        }
                        else if (eachLine.startsWith("aws_secret_access_key =")) {
                            secretKey = eachLine.substring("aws_secret_access_key =".length()).trim();
                        }
                    }
                }
            }
            if (accessKey == null || secretKey == null) {
                if (roleArn != null) {
                    throw new RuntimeException("Not yet supported to get accessKey and secretKey from roleArn");
                }
                // The role name is static: it is fetched from instance metadata once per JVM and
                // reused for every later refresh.
                if (roleName == null) {
                    try {
                        roleName = InstanceMetadata.getIamRole();
                        log.fine("roleName: " + roleName);
                    }
                    catch (SocketTimeoutException | ConnectException e) {
                        throw new IOException(
                                "Cannot retrieve the signer object because this is not an EC2 instance and no credentials were provided " +
                                "in the aws.accessKeyId or aws.secretKey system properties.", e);
                    }
                }

                String urlContents = InstanceMetadata.getInfoForPath("/latest/meta-data/iam/security-credentials/" + roleName);
                // Values are cut out of the metadata JSON by exact text, including one space on
                // each side of the colon. Any other spacing makes these lookups throw, with a
                // message that leaves the credentials out.
                accessKey = StringUtils.textBetween(urlContents, "\"AccessKeyId\" : \"", "\"").orElseThrow(() -> new RuntimeException("No AccessKeyId in the instance credentials"));
                secretKey = StringUtils.textBetween(urlContents, "\"SecretAccessKey\" : \"", "\"").orElseThrow(() -> new RuntimeException("No SecretAccessKey in the instance credentials"));
                sessionToken = StringUtils.textBetween(urlContents, "\"Token\" : \"", "\"").orElseThrow(() -> new RuntimeException("No Token in the instance credentials"));

                String expiresString = StringUtils.textBetween(urlContents, "\"Expiration\" : \"", "\"").orElseThrow(() -> new RuntimeException("No Expiration in the instance credentials"));
                Date expires = DatatypeConverter.parseDate(expiresString).getTime();
                // expire the cache a little under 5 minutes before the credentials do,
                // so that credentials expiring slightly early are not used
                int overlap = 5 * 60 * 1000 - 10000;
                cacheExpires = expires.getTime() - overlap;
                log.fine("Auto-lookup of Signer access credentials. AccessKey: " + accessKey + "; secret key is " + secretKey.length() +
                        " characters; sessionToken is " + sessionToken.length() + " characters; expires on " + expires);
            }
            else {
                // Keys found without instance metadata are treated as never expiring.
                cacheExpires = Long.MAX_VALUE;
                log.fine("Signer generated from system properties. AccessKey: " + accessKey);
            }
        }
        // The new signer replaces the static cache, so later calls to getSignerForRole use it.
        cachedSigner = new Signer(accessKey, secretKey, sessionToken);
        return cachedSigner;
    }

    /**
     * Calls AWS to assume role the provided role, returning a new set of credentials with those permissions.
     * You must already be logged in with credentials that allow assuming roles.
     * @param roleArn the ARN of the role you are trying to assume.
     * @param roleSessionName the role session name.
     * @return New Signer credentials which you can use for working with other APIs.
     * @throws IOException If there are network or processing problems.
     */
    public Signer assumeRole(String roleArn, String roleSessionName) throws IOException {
        if ((roleArn != null && roleSessionName == null) || (roleArn == null && roleSessionName != null)) {
            throw new IllegalArgumentException("roleSessionName and roleArn must both be null, or neither null.");
        }
        // AssumeRole is called with this instance's credentials, and its default region carries
        // over to the returned signer.
        AssumeRoleResult assumeRoleResult = new AssumeRole(this, roleArn, roleSessionName).call();
        Credentials credentials = assumeRoleResult.getCredentials();
        return new Signer(
                credentials.getAccessKeyId(),
                credentials.getSecretAccessKey(),
                credentials.getSessionToken(),
                this.getDefaultRegion());
    }

    public String getAwsAccountId() throws IOException {
        // The account id is looked up once, then kept on this instance. It is left out of equals
        // and hashCode.
        if (awsAccountId == null) {
            try {
                String arn = null;
                try {
                    // try getting arn from calling GetUser.call()...
                    User user = new GetUser(this, null).call();
                    arn = user.getArn();
                }
                catch (AWSRuntimeException e) {
                    // if that doesn't work (i.e. you're a role
                    // and not a user), try intentionally making a call
                    // that should give "Access Denied" and parse the ARN
                    // out of the error message.
                    log.info("Calling GetUser() to retrieve ARN failed, will try parsing from GetRole instead. " + e.getMessage());
                    try {
                        // If GetRole returns normally, arn stays null and the split below throws.
                        // If it fails with another exception type, that escapes this block. Either
                        // way the outer catch falls back to instance metadata.
                        new GetRole(this, "_no_such_role_").call();
                    }
                    catch (AccessDeniedException e2) {
                        // the error message should contain the ARN we need, followed by a space
                        arn = e2.getMessage().substring(e2.getMessage().indexOf("arn:"));
                        arn = arn.substring(0, arn.indexOf(" "));
                        log.info("Successfully retrieved arn: " + arn);
                    }
                }
                // An ARN has the form arn:partition:service:region:account:resource, so index 4 is
                // the account. For example, "arn:aws:iam::123456789012:user/name" gives
                // "123456789012".
                String[] segments = arn.split(":");
                awsAccountId = segments[4];
                log.info("awsAccountId is " + awsAccountId);
            }
            catch (Exception e) {
                // fall back to reading the account number from EC2 instance metadata
                log.info("Could not get AwsAccountId from GetUser API call; will try to read from instance metadata instead. Error message: " + e.toString());
                // A failure here propagates to the caller. A successful id is kept for later
                // calls.
                awsAccountId = InstanceMetadata.getAwsAccountNumber();
            }
        }
        return awsAccountId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Signer signer = (Signer) o;

        if (sandbox != signer.sandbox) return false;
        if (!accessKey.equals(signer.accessKey)) return false;
        // Regions are compared by reference.
        if (defaultRegion != signer.defaultRegion) return false;
        if (productToken != null ? !productToken.equals(signer.productToken) : signer.productToken != null)
            return false;
        if (!secretKey.equals(signer.secretKey)) return false;
        if (sessionToken != null ? !sessionToken.equals(signer.sessionToken) : signer.sessionToken != null)
            return false;
        if (userToken != null ? !userToken.equals(signer.userToken) : signer.userToken != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = sessionToken != null ? sessionToken.hashCode() : 0;
        result = 31 * result + accessKey.hashCode();
        result = 31 * result + secretKey.hashCode();
        result = 31 * result + (userToken != null ? userToken.hashCode() : 0);
        result = 31 * result + (productToken != null ? productToken.hashCode() : 0);
        result = 31 * result + (defaultRegion != null ? defaultRegion.hashCode() : 0);
        result = 31 * result + (sandbox ? 1 : 0);
        return result;
    }
}
