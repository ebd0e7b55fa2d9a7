package com.nortetix.aws.ec2;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>Java: The AWS DescribeSecurityGroups API - https://aws.amazon.com/documentation/ec2/</p>
 *
 * <h3>Example:</h3>
 *
 * <PRE>try {
 * Signer signer = new Signer(credentials);
 *
 * List<SecurityGroup> securityGroups = new DescribeSecurityGroups(signer)
 * .addGroupId('g-1234565')
 * .call();
 *
 * for(SecurityGroup g : securityGroups) {
 * System.out.println(g.getDescription());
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
public final class DescribeSecurityGroups extends EC2Request<DescribeSecurityGroups> {

    private int filterCount = 0;
    private int groupIdCount = 0;
    private int groupNameCount = 0;

    public DescribeSecurityGroups(Signer signer) {
        super(signer);
        setQueryParam("Action", "DescribeSecurityGroups");
    }

    /**
     * Adds a restriction to the results. I.e. only load the specified group id.
     *
     * @param groupId A security group id.
     * @return Self.
     */
    public DescribeSecurityGroups addGroupId(String groupId) {
        // Ids are numbered from 1 in call order. The pre-increment makes the first call write
        // "GroupId.1" and the second "GroupId.2". The same id added twice gets two indexes.
        setQueryParam("GroupId." + (++groupIdCount), groupId);
        return this;
    }

    /**
     * Adds a restriction to the results. I.e. only load the specified group name.
     *
     * @param groupName A security group name. For EC2-classic, the group name,
     *                  for EC2 a name or the security group ID in parentheses.
     * @return Self.
     */
    public DescribeSecurityGroups addGroupName(String groupName) {
        // Names are counted apart from ids, so addGroupId then addGroupName yields "GroupId.1" and
        // "GroupName.1".
        setQueryParam("GroupName." + (++groupNameCount), groupName);
        return this;
    }

    public DescribeSecurityGroups addFilter(String key, String value) {
        // Wraps the single value in a one-element list so it takes the same path as multi-value
        // filters.
        return super.addFilter(key, Collections.<String>singletonList(value));
    }

    @Override
    public DescribeSecurityGroups addFilter(String key, List<String> values) {
        return super.addFilter(key, values);
    }

    public List<SecurityGroup> call() throws IOException {
        AwsResult result = sendWithRetry();
        result.validate();

        // Only the first securityGroupInfo element is read. If there is none, the result is an
        // empty list, not null.
        Node securityGroupSet = result.getDocument().getElementsByTagName("securityGroupInfo").item(0);
        if (securityGroupSet == null) {
            return Collections.emptyList();
        }

        NodeList securityGroupsElements = securityGroupSet.getChildNodes();
        List<SecurityGroup> list = new ArrayList<>(securityGroupsElements.getLength());
        // Child nodes can include whitespace text, and only Element children become SecurityGroup
        // objects. The list may end up shorter than its initial capacity.
        for (int n = 0; n < securityGroupsElements.getLength(); n++) {
            Node item = securityGroupsElements.item(n);
            if (item instanceof Element)
                list.add(new SecurityGroup((Element) item));
        }

        return list;
    }
}
