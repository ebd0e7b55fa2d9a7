/*
 * Runs a SimpleDB select expression and returns the matching items lazily, one map per item with
 * its name under ItemName and each attribute under its own name. Results arrive in batches; the
 * continuation token kept in nextToken is sent with the following request, and the iterator asks
 * for a new batch only when the current one is used up.
 */
package com.nortetix.aws.simpledb;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.QueryTimeoutException;
import com.nortetix.data.MultiMap;
import com.nortetix.xml.DomUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Select extends SimpleDbRequest {

  /**
   * Continuation token from the latest response; while it is non-null the iterator fetches more
   * batches.
   */
  @SuppressWarnings({"UnusedDeclaration", "RedundantFieldInitialization"})
  private String nextToken = null;

  public Select(Signer signer, boolean encrypt, boolean consistentRead, @NotNull String query) {
    super(signer, encrypt);
    setQueryParam("Action", "Select");
    setQueryParam("ConsistentRead", String.valueOf(consistentRead));
    setQueryParam("SelectExpression", query);
  }


  public Iterator<MultiMap<String,String>> call() throws IOException, QueryTimeoutException {
    return new Iterator<MultiMap<String,String>>() {

      private Iterator<MultiMap<String, String>> batchIterator;
      private MultiMap<String,String> nextObject = null;

      {
        // Creating the iterator fetches the first batch, so call() already sends one request and
        // can throw its IOException; next() then preloads the first item.
        batchIterator = getBatch().iterator();
        next();
      }

      public boolean hasNext() {
        return nextObject != null;
      }


      // Returns the preloaded item and preloads the one after it; when a batch is exhausted and a
      // token remains, it fetches the next batch and calls itself, which also skips empty batches.
      // Checked failures are wrapped in RuntimeException because Iterator.next cannot throw them.
      public MultiMap<String, String> next() {
        MultiMap<String, String> result = nextObject;
        if (batchIterator.hasNext())
          nextObject = batchIterator.next();
        else if (nextToken != null) {
          try {
            batchIterator = getBatch().iterator();
          } catch (IOException e) {
            throw new RuntimeException(e);
          } catch (QueryTimeoutException e) {
            throw new RuntimeException(e);
          }
          //noinspection NestedAssignment
          next();
        } else
          nextObject = null;

        return result;
      }


      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }


  private List<MultiMap<String, String>> getBatch() throws IOException, QueryTimeoutException {
    if (nextToken != null)
      setPostParam("NextToken", nextToken);

    AwsResult awsResult = sendWithRetry();
    QueryTimeoutException.check(awsResult);

    awsResult.validate();

    List<MultiMap<String, String>> result = new LinkedList<>();
    Element selectResult = (Element) awsResult.getDocument().getElementsByTagName("SelectResult").item(0);

    // Replaced on every batch, which decides whether another fetch follows.
    nextToken = DomUtils.getChildText(selectResult, "NextToken");

    for (Element eachItem : DomUtils.getChildElements(selectResult, "Item")) {
      MultiMap<String, String> map = new MultiMap<>();

      String itemName = DomUtils.getChildText(eachItem, "Name");
      map.addValue("ItemName", itemName);

      NodeList nodeList = eachItem.getElementsByTagName("Attribute");
      for (int n = 0; n < nodeList.getLength(); n++) {
        Element pair = (Element) nodeList.item(n);
        String name = pair.getElementsByTagName("Name").item(0).getTextContent();
        String value = pair.getElementsByTagName("Value").item(0).getTextContent();
        map.addValue(name, value);
      }

      result.add(map);
    }

    return result;
  }
}
