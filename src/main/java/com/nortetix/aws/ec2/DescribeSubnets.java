/*
 * Sends a DescribeSubnets query with no extra parameters and turns each item child of the
 * response's first subnetSet element into a Subnet, in response order.
 */
package com.nortetix.aws.ec2;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.xml.DomUtils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

public class DescribeSubnets extends EC2Request {

    private static final Logger log = Logger.getLogger(DescribeSubnets.class.getName());

    public DescribeSubnets(Signer signer) {
        super(signer);
        setQueryParam("Action", "DescribeSubnets");
    }

    public List<Subnet> call() throws IOException {
        AwsResult awsResult = sendWithRetry();
        awsResult.validate();
        // A RuntimeException during parsing is logged at SEVERE with the full response text, then
        // rethrown unchanged so callers still see it.
        try {
            Element subnetSetElement = (Element) awsResult.getDocument().getElementsByTagName("subnetSet").item(0);

            List<Subnet> subnets = new LinkedList<>();
            for (Element subnetElement : DomUtils.getChildElements(subnetSetElement, "item")) {
                subnets.add(new Subnet(subnetElement));
            }
            return subnets;
        } catch (RuntimeException e) {
            log.log(Level.SEVERE, "Exception while getting a list of subnets. Result from AWS:\n" + awsResult.toString());
            throw e;
        }

    }
}
