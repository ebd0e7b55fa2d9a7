package com.nortetix.aws.ec2;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.xml.DomUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Describes one or more of your Elastic IP addresses.
 */
public final class DescribeAddresses extends EC2Request<DescribeAddresses>
{
    /**
     * Separate counters let public IPs and allocation IDs each be numbered from 1 on their own.
     */
    private int ipAddressCount = 0;
    private int allocationIdCount = 0;

    private int filterCount = 0;

    /**
     * Create a new request to describe AWS ElasticIps. By default, will list all ElasticIps in a given account.
     */
    public DescribeAddresses(Signer signer)
    {
        super(signer);
        setQueryParam("Action", "DescribeAddresses");
    }

    /**
     * Append an IP address to the request. Only addresses with the specified IP addresses will be returned.
     */
    public DescribeAddresses addPublicIpAddress(String ipAddress)
    {
        // For example, two calls send PublicIp.1 and PublicIp.2.
        int index = ++ipAddressCount;
        setQueryParam("PublicIp." + index, ipAddress);
        return this;
    }

    /**
     * [EC2-VPC] Describes the specified VPC allocation ID.
     */
    public DescribeAddresses addAllocationId(String allocationId)
    {
        int index = ++allocationIdCount;
        setQueryParam("AllocationId." + index, allocationId);
        return this;
    }

    /**
     * Wraps the single value in a list so both overloads use the superclass filter code.
     */
    public DescribeAddresses addFilter(String key, String value)
    {
        return super.addFilter(key, Collections.singletonList(value));
    }

    @Override
    public DescribeAddresses addFilter(String key, List<String> values)
    {
        return super.addFilter(key, values);
    }

    public List<Address> call() throws IOException
    {
        AwsResult awsResult = sendWithRetry();
        awsResult.validate();

        Element addressesSet = (Element) awsResult.getDocument().getElementsByTagName("addressesSet").item(0);
        // No addressesSet element means no matches. In that case an immutable empty list is
        // returned, while a non-empty result is a modifiable list.
        if (addressesSet == null)
        {
            return Collections.emptyList();
        }
        Iterable<Element> items = DomUtils.getChildElements(addressesSet, "item");
        List<Address> result = new LinkedList<Address>();
        // Each item becomes one Address in response order.
        for (Element xml : items)
        {
            result.add(new Address(xml));
        }

        return result;
    }
}
