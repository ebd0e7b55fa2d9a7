/*
 * Builds a PutAttributes request for one item through chained calls, then sends it with call().
 * Each attribute gets its own numbered slot, and one condition on an attribute can be attached.
 */
package com.nortetix.aws.simpledb;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.ConditionalCheckFailedException;

import java.io.IOException;

public class PutAttributesRequest extends SimpleDbRequest {

  /**
   * Number of the last attribute slot used; slots start at 1 because it is incremented before use.
   */
  private int attributeIndex = 0;

  public PutAttributesRequest(Signer signer, boolean encrypt, String domain, String itemName) {
    super(signer, encrypt);
    setQueryParam("Action", "PutAttributes");
    setQueryParam("DomainName", domain);
    setQueryParam("ItemName", itemName);
  }


  public PutAttributesRequest setAttribute(String name, String value) {
    if (value != null) {
      addAttribute(name, value);
      // Marks the slot addAttribute just filled, so this line must follow it; a null value adds
      // nothing and sets no Replace flag.
      setQueryParam("Attribute." + attributeIndex + ".Replace", "true");
    }

    return this;
  }


  public PutAttributesRequest addAttribute(String name, String value) {
    if (value != null) {
      attributeIndex++;
      setQueryParam("Attribute." + attributeIndex + ".Name", name);
      setPostParam("Attribute." + attributeIndex + ".Value", value);
    }

    return this;
  }


  public PutAttributesRequest requireCondition(String name, String value, boolean mustExist) {
    setQueryParam("Expected.Name", name);
    // Values shorter than 100 characters travel in the query, longer ones in the request body.
    if (value.length() < 100)
      setQueryParam("Expected.Value", value);
    else
      setPostParam("Expected.Value", value);

    if (mustExist)
      setQueryParam("Expected.Exists", "true");

    return this;
  }


  public PutAttributesRequest requireNonExistence(String name) {
    setQueryParam("Expected.Name", name);
    setQueryParam("Expected.Exists", "false");

    return this;
  }


  public void call() throws IOException, ConditionalCheckFailedException {
    AwsResult awsResult = sendWithRetry();
    awsResult.validate();
  }

}
