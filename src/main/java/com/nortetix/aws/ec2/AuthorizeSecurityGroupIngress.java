package com.nortetix.aws.ec2;

import com.nortetix.aws.Signer;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Adds one or more rules to a security group.
 */
public class AuthorizeSecurityGroupIngress
        extends EC2Request
{
    /**
     * Count of ranges added so far. It also serves as the index of the newest IpPermissions entry.
     */
    int portRangeCount = 0;

    /**
     * You must specify either the security group name or the security group ID.
     * @param groupName       Name of the security group
     * @param groupId         ID of the security group
     */
    public AuthorizeSecurityGroupIngress(Signer signer, @Nullable String groupName, @Nullable String groupId)
    {
        super(signer);
        setQueryParam("Action", "AuthorizeSecurityGroupIngress");
        if (groupName != null)
        {
            setQueryParam("GroupName", groupName);
        }
        if (groupId != null)
        {
            setQueryParam("GroupId", groupId);
        }

        // Runs after the parameters are set, but it still throws before the object can be used. A
        // request therefore never has neither name nor ID.
        if (groupId == null && groupName == null)
        {
            throw new IllegalArgumentException("You must specify the groupName, groupId, or both.");
        }
    }

    /**
     * @param cidrList list of cidr blocks to allow. Use null for 0.0.0.0/0.
     */
    public AuthorizeSecurityGroupIngress addPortRange(IpProtocol whichProtocol, int start, int end, @Nullable List<String> cidrList)
    {
        //This is 1-based. You have to specify .1. instead of .0. in the params.
        int index = ++portRangeCount;

        // For example, a second call with 22 and 22 sends IpPermissions.2.FromPort=22 and
        // IpPermissions.2.ToPort=22.
        setQueryParam("IpPermissions." + index + ".FromPort", String.valueOf(start));
        setQueryParam("IpPermissions." + index + ".ToPort", String.valueOf(end));

        //-1 stands for all protocols
        setQueryParam("IpPermissions." + index + ".IpProtocol", whichProtocol == IpProtocol.all ? "-1" : whichProtocol.name());

        // An empty list behaves like null and opens the range to every IPv4 address. Each block
        // gets its own 1-based index, so two blocks become IpRanges.1 and IpRanges.2.
        if (cidrList != null && !cidrList.isEmpty())
        {
            int cidrIndex = 0;
            for (String cidr : cidrList)
            {
                cidrIndex++;
                setQueryParam("IpPermissions." + index + ".IpRanges." + cidrIndex + ".CidrIp", cidr);
            }
        }
        else
        {
            setQueryParam("IpPermissions." + index + ".IpRanges.1.CidrIp", "0.0.0.0/0");
        }

        return this;
    }

    public void call()
            throws IOException
    {
        sendWithRetry().validate();
    }
}
