/*
 * Base for EC2 query requests: it sets the Version parameter and implements _send. _send
 * URL-encodes the accumulated query parameters, builds the regional HTTPS endpoint, signs with
 * Signature V4 for service ec2 and downloads the XML response. Subclasses add parameters and call
 * sendWithRetry.
 */
package com.nortetix.aws.ec2;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;
import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public abstract class EC2Request<T> extends AwsRequest<T> {

    private final static String API_VERSION = "2014-10-01";
    private final boolean ssl = true;

    public EC2Request(Signer signer) {
        super(signer);
        setQueryParam("Version", API_VERSION);
    }

    @Override
    protected final AwsResult _send(String nextToken) throws IOException {
        Map<String, String> unencodedParams = getQueryParams();
        Map<String, String> params;

        // A nextToken goes into a copy, so the request's own parameter map never keeps a token
        // between pages.
        if (nextToken == null) {
            params = unencodedParams;
        } else {
            params = new HashMap<>(unencodedParams.size() + 1);
            params.putAll(unencodedParams);
            params.put("NextToken", nextToken);
        }

        String paramsEncoded = IOUtils.urlEncodeMap(params);

        URL url = new URL(endpoint("ec2", (ssl ? "https" : "http") + "://ec2." + getRegion().code + ".amazonaws.com/") + "?" + paramsEncoded);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setUseCaches(false);
        if (getSigner() == null)
            throw new IllegalStateException("Signer must not be null");
        // The same params map encoded into the URL goes to the signer, so the signature also
        // covers NextToken.
        getSigner().signRequestV4(connection, getRegion(), "ec2", params, null);

        return new AwsResult(connection, ResponseStyle.xml, this).download();
    }
}
