/*
 * Lists internet gateways. call sends the request with retry, validates it, and turns each item
 * under the response's internetGatewaySet into an InternetGateway, keeping document order.
 */
package com.nortetix.aws.ec2;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.xml.DomUtils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

public class DescribeInternetGateways extends EC2Request
{
    public DescribeInternetGateways(Signer signer)
    {
        super(signer);
        setQueryParam("Action", "DescribeInternetGateways");
    }

    public DescribeInternetGateways setDryRun(boolean dryRun)
    {
        setQueryParam("DryRun", String.valueOf(dryRun));
        return this;
    }

    public List<InternetGateway> call() throws IOException
    {
        AwsResult awsResult = sendWithRetry();
        awsResult.validate();

        // A LinkedList keeps gateways in the order their items appear, and it stays empty when the
        // set has no items.
        List<InternetGateway> result = new LinkedList<InternetGateway>();

        // Only the first internetGatewaySet element is used. If it is absent, item(0) is null and
        // that null is passed to DomUtils.getChildElements.
        Element routeTableSet = (Element) awsResult.getDocument().getElementsByTagName("internetGatewaySet").item(0);

        // Only direct item children are taken, so item elements nested deeper inside a gateway are
        // not turned into extra gateways.
        for (Element item : DomUtils.getChildElements(routeTableSet, "item"))
        {
            result.add(new InternetGateway(item));
        }

        return result;
    }
}
