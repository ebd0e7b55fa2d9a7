/*
 * Shared sending code for SimpleDB requests: it picks the regional endpoint, encodes every
 * parameter, and sends them as a signed GET or, when the URL would be too long, as a signed POST.
 * Subclasses set parameters and parse the returned XML result.
 */
package com.nortetix.aws.simpledb;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Region;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;
import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.jetbrains.annotations.NotNull;

/**
 * Abstract superclass for all SimpleDB requests.
 */
public abstract class SimpleDbRequest extends AwsRequest {

  /**
   * Chooses https over http for the endpoint.
   */
  private final boolean encrypt;

  public SimpleDbRequest(@NotNull Signer signer, boolean encrypt) {
    super(signer);
    this.encrypt = encrypt;
    setQueryParam("Version", "2009-04-15");
  }


  protected AwsResult _send(String nextToken) throws IOException {
    URL endpoint;
    // us-east-1 uses the host without a region code; every other region puts its code after sdb.
    if (getRegion() == Region.usEast1)
      //noinspection deprecation
      endpoint = new URL(endpoint("sdb", (encrypt ? "https" : "http") + "://sdb.amazonaws.com"));
    else
      //noinspection deprecation
      endpoint = new URL(endpoint("sdb", (encrypt ? "https" : "http") + "://sdb." + getRegion().code + ".amazonaws.com"));

    String queryString = urlEncodeMap(getAllParams());
    // For example a 60-character endpoint plus a 2000-character query string is 2060 characters,
    // over the 2048 limit, so the request goes by POST.
    boolean usePost = (endpoint.toExternalForm().length()+queryString.length()) > 2048;
    String requestMethod = usePost? "POST" : "GET";

    HttpURLConnection connection;
    if (getSigner() == null)
      throw new IllegalStateException("Signer must not be null");

    if (usePost) {
      // For POST the signed URL comes from the bare endpoint and the encoded parameters are
      // written as the body.
      URL url = getSigner().signRequestV2WithQueryParams(endpoint, requestMethod, getAllParams());
      connection = (HttpURLConnection)url.openConnection();
      connection.setRequestMethod(requestMethod);
      connection.setUseCaches(false);
      connection.setDoOutput(true);

      IOUtils.postDataToUrlConnection(queryString, connection);
    } else {
      //noinspection deprecation
      URL url = new URL(endpoint, "?"+queryString);
      url = getSigner().signRequestV2WithQueryParams(url, requestMethod, getAllParams());

      connection = (HttpURLConnection)url.openConnection();
      connection.setRequestMethod(requestMethod);
      connection.setDoOutput(false);
      connection.setUseCaches(false);
    }

    return new AwsResult(connection, ResponseStyle.xml, this).download();
  }

}
