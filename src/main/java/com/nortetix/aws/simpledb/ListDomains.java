/*
 * Sends a SimpleDB ListDomains request and returns the domain names from its one response page as
 * an iterator. The whole list is read into memory first, and a response that also carries a
 * NextToken ends in an IllegalStateException instead of a partial list.
 */
package com.nortetix.aws.simpledb;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.xml.DomUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ListDomains extends SimpleDbRequest {

  public ListDomains(@NotNull Signer signer, boolean encrypt) {
    super(signer, encrypt);
    setQueryParam("Action", "ListDomains");
  }


  @SuppressWarnings({"IOResourceOpenedButNotSafelyClosed"})
  public Iterator<String> call() throws IOException {
    AwsResult awsResult = sendWithRetry();

    // Checked before the document is read.
    awsResult.validate();

    List<String> result = new LinkedList<>();
    for (Element domainsElement : DomUtils.getChildElements(
      awsResult.getDocument().getElementsByTagName("ListDomainsResult").item(0),
      "DomainName"
    ))
      result.add(domainsElement.getTextContent());

    String nextToken = null;
    NodeList nodeList = awsResult.getDocument().getElementsByTagName("NextToken");
    // A token counts only when exactly one NextToken element exists anywhere in the document.
    if (nodeList.getLength() == 1)
      nextToken = nodeList.item(0).getTextContent();
    if (nextToken != null) {
      throw new IllegalStateException(
        "There are more domains than can be returned; need to fix ListDomains to stream the results"
      );
    }

    return result.iterator();
  }

}
