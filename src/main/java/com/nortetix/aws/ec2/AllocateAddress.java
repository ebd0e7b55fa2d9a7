/*
 * Sends an AllocateAddress request whose Domain is vpc or standard, depending on the flag, and
 * turns the response root into an Address.
 */
package com.nortetix.aws.ec2;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.aws.ec2.exception.AddressLimitExceededException;

import java.io.IOException;

/**
 * The parameter vpc indicates whether the address is a EC2 address, or a VPC address
 */
public class AllocateAddress extends EC2Request
{
    public AllocateAddress(Signer signer, boolean vpc)
    {
        super(signer);
        setQueryParam("Action", "AllocateAddress");
        setQueryParam("Domain", vpc ? "vpc" : "standard");
    }

    public Address call() throws IOException, AddressLimitExceededException
    {
        AwsResult awsResult = sendWithRetry();

        // The limit check runs before validate, so an address-limit error is reported as
        // AddressLimitExceededException before general validation sees the result.
        AddressLimitExceededException.check(awsResult);

        awsResult.validate();

        // The address fields are read as direct children of the response's root element.
        return new Address(awsResult.getDocument().getDocumentElement());
    }
}
