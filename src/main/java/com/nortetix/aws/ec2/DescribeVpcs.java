package com.nortetix.aws.ec2;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>Java: The AWS DescribeVpcs API - https://aws.amazon.com/documentation/ec2/</p>
 *
 * <h3>Example:</h3>
 *
 * <PRE>try {
 * Signer signer = new Signer(credentials);
 *
 * List<Vpc> vpcs = new DescribeVpcs(signer)
 * .call();
 *
 * for(Vpc v : vpcs) {
 * System.out.println(v.getCidrBlock());
 * }
 * } catch (AwsException e) {
 * if(e.getCode().equals("BucketNotEmpty")) {
 * System.err.println(e.getMessage());
 * } else {
 * // ...
 * }
 * } catch (IOException e) {
 * // ...
 * }</PRE>
 */
public final class DescribeVpcs extends EC2Request<DescribeVpcs> {

    private int filterCount = 0;
    private int vpcIdCount = 0;

    public DescribeVpcs(Signer signer) {
        super(signer);
        setQueryParam("Action", "DescribeVpcs");
    }

    /**
     * Adds the id of a VPC you want information about. Can be called repeatedly.
     *
     * @param vpcId A VPC id.
     */
    public void setVpcId(String vpcId) {
        // Each call adds a new numbered parameter starting at VpcId.1. Unlike the add methods it
        // returns nothing, so it cannot be chained.
        setQueryParam("VpcId." + (++vpcIdCount), vpcId);
    }

    public DescribeVpcs addFilter(String key, String value) {
        // Wraps the single value in a one-element list so it takes the same path as multi-value
        // filters.
        return super.addFilter(key, Collections.<String>singletonList(value));
    }

    @Override
    @NotNull
    public DescribeVpcs addFilter(String key, List<String> values) {
        return super.addFilter(key, values);
    }

    public List<Vpc> call() throws IOException {
        AwsResult result = sendWithRetry();
        result.validate();

        // Only the first vpcSet element is read. If there is none, the result is an empty list,
        // not null.
        Node vpcSet = result.getDocument().getElementsByTagName("vpcSet").item(0);
        if (vpcSet == null) {
            return Collections.emptyList();
        }

        NodeList vpcElements = vpcSet.getChildNodes();
        List<Vpc> list = new ArrayList<>(vpcElements.getLength());
        // Whitespace text nodes are skipped, and only Element children become Vpc objects.
        for (int n = 0; n < vpcElements.getLength(); n++) {
            Node item = vpcElements.item(n);
            if (item instanceof Element)
                list.add(new Vpc((Element) item));
        }

        return list;
    }

}
