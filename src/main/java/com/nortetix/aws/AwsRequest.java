/*
 * Builds, signs and sends one AWS API call for a concrete subclass. Callers fill one of three
 * parameter maps: query-string, form POST or JSON body. Form POST and JSON cannot be mixed.
 * defaultSend turns the maps into an HttpURLConnection, chooses the verb from which map is filled,
 * and signs the request with the Signer's version 4 method before any body is written.
 * sendWithRetry runs the subclass's _send under a retry policy. It can also take a shared
 * read/write lock, so that a throttled request holds every other request on that lock back while
 * it backs off.
 */
package com.nortetix.aws;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nortetix.aws.exception.AWSRuntimeException;
import com.nortetix.aws.exception.AWSThrottlingException;
import com.nortetix.io.AwsUrlEncoder;
import com.nortetix.io.HttpIOException;
import com.nortetix.io.IOUtils;
import com.nortetix.shared.CallableWithRetry;
import com.nortetix.shared.Retry2;

import java.io.IOException;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * T is the concrete request type, so the setters can return this cast to T for chaining.
 */
public abstract class AwsRequest<T> {

  private static final Logger log = Logger.getLogger(AwsRequest.class.getName());
  /**
   * Shared by all requests and set by the static block to leave out null values, so a JSON
   * parameter set to null is dropped from the body.
   */
  protected static final ObjectMapper objectMapper = new ObjectMapper();

  private final Signer signer;
  private boolean retry = true;
  private Region region = null;

  /**
   * Insertion-ordered maps keep parameters in the order they were set, which is the order they are
   * encoded in.
   */
  private final Map<String, String> queryParams = new LinkedHashMap<String, String>();
  private final Map<String, String> postParams = new LinkedHashMap<String, String>();
  private final Map<String, Object> jsonParams = new LinkedHashMap<String, Object>();

  /**
   * Static, so the flag applies to every request in the JVM. It can be turned on with the system
   * property com.nortetix.aws.debug=true.
   */
  private static boolean debugMode = false;

  static {
    if (Boolean.getBoolean("com.nortetix.aws.debug"))
      setDebugMode(true);
    objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
  }

  public AwsRequest(@Nullable Signer signer) {
    this.signer = signer;
  }

  /**
   * @param region to send this request to
   * @return this, to chain calls
   */
  public final T setRegion(Region region) {
    this.region = region;
    //noinspection unchecked
    return (T) this;
  }

  /**
   * The region is picked in this order: the one given to setRegion, then the signer's default
   * region, then usEast1 when there is neither.
   */
  protected final Region getRegion() {
    if (region != null)
      return region;
    else if (signer != null && signer.getDefaultRegion() != null)
      return signer.getDefaultRegion();
    else
      return Region.usEast1;
  }

  protected final void setQueryParam(String key, String value) {
    queryParams.put(key, value);
  }

  protected final void clearAllParams() {
    queryParams.clear();
    postParams.clear();
    jsonParams.clear();
  }

  /**
   * The maps are checked in a fixed order: query, then post, then JSON. A key stored in
   * queryParams with a null value still returns null, without looking further.
   */
  protected final Object getParam(String key) {
    if (queryParams.containsKey(key))
      return queryParams.get(key);
    if (postParams.containsKey(key))
      return postParams.get(key);
    return jsonParams.get(key);
  }

  protected final void setPostParam(String key, String value) {
    // Form and JSON bodies are exclusive, because defaultSend can write only one of them.
    if (jsonParams.size() == 0) {
      postParams.put(key, value);
    } else {
      throw new IllegalArgumentException("setPostParam called with key '" + key
          + "', but there are existing JSON parameters: " + jsonParams.keySet() + ". You cannot combine POST and JSON parameters.");
    }
  }

  protected final void setJsonParam(String key, Object value) {
    if (postParams.size() == 0) {
      jsonParams.put(key, value);
    } else {
      throw new IllegalArgumentException("setJsonParam called with key '" + key
          + "', but there are existing POST parameters: " + postParams.keySet() + ". You cannot combine POST and JSON parameters.");
    }
  }

  /**
   * When the same key is in more than one map, later putAll calls win, so JSON overrides post and
   * post overrides query. The HashMap does not keep insertion order.
   */
  protected final Map<String, Object> getAllParams() {
    Map<String, Object> result = new HashMap<String, Object>(queryParams.size() + postParams.size() + jsonParams.size());
    result.putAll(queryParams);
    result.putAll(postParams);
    result.putAll(jsonParams);
    return result;
  }

  public Map<String, String> getQueryParams() {
    // A read-only view of the live map, so later setQueryParam calls show through it.
    return Collections.unmodifiableMap(queryParams);
  }

  public Map<String, String> getPostParams() {
    return Collections.unmodifiableMap(postParams);
  }

  public final T setRetry(boolean retry) {
    this.retry = retry;
    //noinspection unchecked
    return (T) this;
  }

  /**
   * @return the signer passed to the constructor, may be null
   */
  public final Signer getSigner() {
    return signer;
  }

  /** The setting that names the endpoint of a service: this prefix, then the service (ec2, sqs, ...). */
  public static final String ENDPOINT_PROPERTY_PREFIX = "com.nortetix.aws.endpoint.";

  /**
   * The address of a service: the setting {@value #ENDPOINT_PROPERTY_PREFIX}+service when it is
   * set (to reach a stand-in), else AWS's own address.
   */
  public static String endpoint(String service, String awsUrl) {
    return System.getProperty(ENDPOINT_PROPERTY_PREFIX + service, awsUrl);
  }

  protected static String encode(String s) {
    return AwsUrlEncoder.encode(s);
  }

  public static void setDebugMode(boolean debugMode) {
    AwsRequest.debugMode = debugMode;
  }

  public static boolean isDebugMode() {
    return debugMode;
  }

  /**
   * Only the connect timeout is set from timeout. The connection is returned with the body already
   * written, for the subclass to read the response.
   */
  protected HttpURLConnection defaultSend(URL endpoint, int timeout, String serviceName) throws IOException {

    // The endpoint's own query is kept in front of ours. For example, host/path?x=1 with {a=b}
    // becomes host/path?x=1&a=b.
    if (!queryParams.isEmpty()) {
      // we have explicit parameters to send on the query string; do it now. These are directly in the query parameter class variable
      String query = urlEncodeMap(queryParams);
      // keep any query already present in the endpoint, followed by our encoded parameters
      if (endpoint.getQuery() != null) {
        query = endpoint.getQuery() + "&" + query;
      }
      endpoint = new URL(endpoint.getProtocol(), endpoint.getHost(), endpoint.getPort(), endpoint.getPath() + "?" + query);
    }

    HttpURLConnection connection = (HttpURLConnection)endpoint.openConnection();

    // write any parameters to the post request
    String postParam = null;
    if (!postParams.isEmpty()) {
      // Form parameters are encoded with IOUtils.urlEncodeMap, not the local urlEncodeMap below.
      connection.setRequestMethod(overrideHttpVerb("POST"));
      postParam = IOUtils.urlEncodeMap(postParams);
    }
    else if (!jsonParams.isEmpty()) {
      connection.setRequestMethod(overrideHttpVerb("POST"));
      connection.setRequestProperty("Content-Type", "application/json");
      postParam = convertJsonToString();
    }
    else {
      connection.setRequestMethod(overrideHttpVerb("GET"));
    }
    connection.setConnectTimeout(timeout);
    connection.setUseCaches(false);

    // The check runs after openConnection, but nothing has been sent yet, so no request goes out
    // unsigned.
    if (getSigner() == null) {
      throw new IllegalStateException("Signer must be non-null");
    }
    else {
      // Signing gets the exact UTF-8 body bytes, and it has to happen before
      // postDataToUrlConnection. Once the output stream opens, HttpURLConnection rejects new
      // request headers.
      getSigner().signRequestV4(connection, getRegion(), serviceName, postParam == null ? null : postParam.getBytes(StandardCharsets.UTF_8));
    }

    if (postParam != null) {
      IOUtils.postDataToUrlConnection(postParam, connection);
    }

    return connection;
  }

  @NotNull
  protected String overrideHttpVerb(String verb) {
    return verb;
  }

  private String convertJsonToString() throws IOException {
    try (StringWriter sw = new StringWriter()) {
      objectMapper.writeValue(sw, jsonParams);
      return sw.toString();
    }
  }

  protected final AwsResult sendWithRetry(
      @Nullable ReentrantReadWriteLock throttlingLock,
      String nextToken
  ) throws IOException, AWSRuntimeException {

    // The callable turns a retryable or throttling error inside the result into a thrown
    // exception, but only while whichAttempt < maxAttempts. On the last attempt the error stays
    // inside the returned result.
    CallableWithRetry<AwsResult> callable = (whichAttempt, maxAttempts) -> {
      AwsResult result = _send(nextToken);
      if (result != null) {
        AWSRuntimeException awsRuntimeException = result.getAwsRuntimeException();
        if (whichAttempt < maxAttempts && awsRuntimeException != null && (awsRuntimeException.isRetry() || awsRuntimeException instanceof AWSThrottlingException)) {
          throw awsRuntimeException;
        }
      }
      return result;
    };

    if (this.retry) {
      try {

        // Each retrying request holds a read lock. Many run at once, and a thread that takes the
        // write lock for throttling waits for them and then blocks them all.
        if (throttlingLock != null)
          throttlingLock.readLock().lockInterruptibly();

        try {

          Retry2<AwsResult, AWSRuntimeException, IOException> r = new Retry2<AwsResult, AWSRuntimeException, IOException>(3, 1000) {
            @Override
            protected boolean shouldRetry1(@NotNull AWSRuntimeException e) {
              // Only AWS errors that flag themselves as retryable are retried by Retry2.
              return e.isRetry();
            }

            // never retry on 4xx errors, otherwise defer to the default behavior
            @Override
            protected boolean shouldRetry2(@NotNull IOException e) {
              if (e instanceof HttpIOException) {
                int responseCode = ((HttpIOException) e).getResponseCode();
                if (responseCode >= 400 && responseCode < 500) {
                  return false;
                }
              }
              return super.shouldRetry2(e);
            }
          };

          AwsResult result;
          try {
            result = r.doTask(callable, AWSRuntimeException.class, IOException.class);
          }
          catch (AWSThrottlingException e) {
            if (throttlingLock != null) {
              // First let go of read lock, and grab global write lock for AWS throttling
              // so no threads can do AWS requests until we get through this...
              throttlingLock.readLock().unlock();
              log.info("Throttling exception; getting exclusive lock in thread " + Thread.currentThread().getName() + " for retry for " + AwsRequest.this);
              try {
                throttlingLock.writeLock().lockInterruptibly();
              }
              catch (InterruptedException e1) {
                // The outer finally unlocks a read lock, so it is taken back before giving up.
                throttlingLock.readLock().lock();
                throw e1;
              }
              log.info("--> Got exclusive lock in thread " + Thread.currentThread().getName());
            }
            try {

              int throttleCount = 0;
              // The loop goes on until a call gets past throttling. Any other exception leaves
              // through the finally blocks.
              while (true) {
                throttleCount++;
                // exponential backoff
                Thread.sleep((long) Math.pow(2, throttleCount) * 500);
                try {
                  AwsResult retryResult = r.doTask(callable, AWSRuntimeException.class, IOException.class);
                  log.info("Request succeeded after " + throttleCount + " throttling errors: " + AwsRequest.this);
                  return retryResult;
                }
                catch (AWSThrottlingException neverMind) {
                  // continue trying
                }
              }

            } finally {
              if (throttlingLock != null) {
                // Take the read lock back before releasing the write lock, so the outer finally
                // always has a read lock to unlock and no other writer can get in between. An
                // interrupt must not stop this, or the write lock would be held for good.
                throttlingLock.readLock().lock();
                throttlingLock.writeLock().unlock();
                log.info("<-- Released exclusive lock in thread " + Thread.currentThread().getName());
              }
            }
          }
          // This line is reached only when the first doTask returned, with no throttling.
          return result;

        } finally {

          if (throttlingLock != null)
            throttlingLock.readLock().unlock();

        }

      } catch (InterruptedException e) {
        // Interrupts while waiting on a lock or while sleeping come out as an unchecked exception
        // naming this request.
        throw new RuntimeException("Interruption occurred while waiting for AWS to retry: " + this, e);
      }
    }
    else {
      try {
        // Called as attempt 1 of 2, a retryable or throttling error is thrown instead of being
        // returned in the result, even with retry off.
        return callable.call(1, 2);
      } catch (IOException | RuntimeException | Error e) {
        throw e;
      } catch (Throwable e) {
        // Checked throwables other than IOException are wrapped, to fit the method's throws
        // clause.
        throw new RuntimeException(e);
      }
    }
  }

  protected final AwsResult sendWithRetry() throws IOException, AWSRuntimeException {
    return sendWithRetry(null, null);
  }

  protected final AwsResult sendWithRetry(String nextToken) throws IOException, AWSRuntimeException {
    return sendWithRetry(null, nextToken);
  }

  /**
   * Each subclass sends the request here, usually by way of defaultSend. A non-null nextToken asks
   * for a following page.
   */
  protected abstract AwsResult _send(@Nullable String nextToken) throws IOException;

  /**
   * @param dict to convert to a url-encoded parameter string; list values become repeated keys
   * @return url-encoded parameter string
   */
  protected static String urlEncodeMap(Map<String, ?> dict) {
    StringBuilder urlString = new StringBuilder();
    for (Iterator<String> iter = dict.keySet().iterator(); iter.hasNext(); ) {
      String key = iter.next();
      Object value = dict.get(key);
      key = encode(key);
      if (value instanceof List) {
        for (Iterator<String> iterator = ((List<String>) value).iterator(); iterator.hasNext(); ) {
          String nextElement = iterator.next();
          urlString.append(key).append("=").append(encode(nextElement));
          if (iterator.hasNext()) {
            urlString.append("&");
          }
        }
      }
      else {
        if (value == null)
          value = "";
        urlString.append(key).append("=").append(encode((String) value));
      }
      if (iter.hasNext()) {
        urlString.append("&");
      }
    }
    return urlString.toString();
  }

  /**
   * The count carries over between addFilter calls on this request, so each filter gets the next
   * index.
   */
  private int filterCount = 0;

  @NotNull
  protected T addFilter(String name, List<String> values) {
    int filterNumber = ++filterCount;
    setQueryParam("Filter." + filterNumber + ".Name", name);
    int valueCounter = 0;
    for (String value : values) {
      valueCounter++;
      setQueryParam("Filter." + filterNumber + ".Value." + valueCounter, value);
    }
    //noinspection unchecked
    return (T) this;
  }

  /**
   * The text is cut to at most 255 characters, so log lines from toString stay short even with
   * large parameter sets.
   */
  protected final String getParamDescriptionTruncated() {
    String result = getAllParams().toString();
    if (result.length() > 255)
      result = result.substring(0, 255);
    return result;
  }

  @Override
  public String toString() {
    return "AwsRequest{" +
        "class=" + getClass() +
        ", params=" + getParamDescriptionTruncated() +
        '}';
  }
}
