/*
 * Lists route tables. call sends the request with retry, validates it, and builds one RouteTable
 * per item child of the response's first routeTableSet element, in document order.
 */
package com.nortetix.aws.ec2;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.xml.DomUtils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Describes one or more of your route tables.
 */
public class DescribeRouteTables extends EC2Request
{
    public DescribeRouteTables(Signer signer)
    {
        super(signer);
        setQueryParam("Action", "DescribeRouteTables");
    }

    public DescribeRouteTables setDryRun(boolean dryRun)
    {
        setQueryParam("DryRun", String.valueOf(dryRun));
        return this;
    }

    public List<RouteTable> call() throws IOException
    {
        AwsResult awsResult = sendWithRetry();
        awsResult.validate();

        // Starts empty, so a routeTableSet with no item children yields an empty list.
        List<RouteTable> result = new LinkedList<RouteTable>();

        // getElementsByTagName searches the whole document, and item(0) is null when no
        // routeTableSet exists.
        Element routeTableSet = (Element) awsResult.getDocument().getElementsByTagName("routeTableSet").item(0);

        // Only direct item children of the set become route tables, so item elements nested inside
        // a route table are not counted separately.
        for (Element item : DomUtils.getChildElements(routeTableSet, "item"))
        {
            result.add(new RouteTable(item));
        }

        return result;
    }
}
