/*
 * Creates an internet gateway. call sends the request with retry, validates the result, and wraps
 * the first internetGateway element in the response into an InternetGateway.
 */
package com.nortetix.aws.ec2;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;

import java.io.IOException;

import org.w3c.dom.Element;

public class CreateInternetGateway extends EC2Request
{
    public CreateInternetGateway(Signer signer)
    {
        super(signer);
        setQueryParam("Action", "CreateInternetGateway");
    }

    public CreateInternetGateway setDryRun(boolean dryRun)
    {
        setQueryParam("DryRun", String.valueOf(dryRun));
        return this;
    }

    public InternetGateway call() throws IOException
    {
        AwsResult awsResult = sendWithRetry();
        awsResult.validate();

        // getElementsByTagName searches the whole document, so item(0) is the first match in
        // document order. If there is no match, item(0) is null and that null is passed to
        // InternetGateway.
        Element vpc = (Element) awsResult.getDocument().getElementsByTagName("internetGateway").item(0);
        return new InternetGateway(vpc);
    }
}
