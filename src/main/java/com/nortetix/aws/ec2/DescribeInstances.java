package com.nortetix.aws.ec2;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.xml.DomUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Allows for call chaining creation of request parameters for the <code>DescribeInstances</code> call.
 */
public final class DescribeInstances
        extends EC2Request<DescribeInstances>
{
    private int instanceCount = 0;

    /**
     * Create a new request to describe AWS Instances. By default, will list all Instances in a given account.
     */
    public DescribeInstances(Signer signer)
    {
        super(signer);
        setQueryParam("Action", "DescribeInstances");
    }

    /**
     * Shorthand for describing one instance. The ID is sent as InstanceId.1.
     */
    public DescribeInstances(Signer signer, String instanceId)
    {
        this(signer);
        addInstanceId(instanceId);
    }

    /**
     * Append an instance ID to the set of instances to describe. If no instance ids are appended,
     * <i>all</i> instances will be described.
     * @return Itself, for chaining.
     */
    public DescribeInstances addInstanceId(String instanceId)
    {
        // For example, two calls send InstanceId.1 and InstanceId.2.
        int index = ++instanceCount;
        setQueryParam("InstanceId." + index, instanceId);
        return this;
    }

    /**
     * Wraps the single value in a list so both overloads use the superclass filter code.
     */
    public DescribeInstances addFilter(String key, String value)
    {
        return super.addFilter(key, Collections.singletonList(value));
    }

    @Override
    @NotNull
    public DescribeInstances addFilter(String key, List<String> values)
    {
        return super.addFilter(key, values);
    }

    /**
     * The response groups instances by reservation. This method flattens all reservations into one
     * list, in document order.
     */
    public List<Instance> call() throws IOException
    {
        AwsResult awsResult = sendWithRetry();
        awsResult.validate();

        List<Instance>  result = new LinkedList<Instance>();
        Element reservationSet = (Element) awsResult.getDocument().getElementsByTagName("reservationSet").item(0);
        // iterate over the reservations
        for (Node reservationNode = reservationSet.getFirstChild(); reservationNode != null; reservationNode = reservationNode.getNextSibling())
        {
            // Whitespace and other non-element nodes can sit between reservations.
            if (!(reservationNode instanceof Element))
            {
                //eat other nodes
                continue;
            }

            // getElementsByTagName searches all descendants, so the first instancesSet anywhere
            // under the reservation is used.
            Element instancesSet = (Element) ((Element)reservationNode).getElementsByTagName("instancesSet").item(0);
            for (Element item : DomUtils.getChildElements(instancesSet, "item"))
            {
                result.add(new Instance(item));
            }
        }

        return result;
    }
}
