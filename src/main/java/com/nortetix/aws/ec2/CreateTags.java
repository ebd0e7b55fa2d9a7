package com.nortetix.aws.ec2;

import com.nortetix.aws.Signer;

import java.io.IOException;

/**
 * Adds or overwrites one or more tags for the specified Amazon EC2 resource or resources.
 */
public class CreateTags extends EC2Request
{
    /**
     * Each tag takes the next 1-based index. Its resource ID, key and value share that index.
     */
    private int tagCount = 0;

    public CreateTags(Signer signer)
    {
        super(signer);
        setQueryParam("Action", "CreateTags");
    }

    /**
     * Adds the specified key value pair tag to the provided resource.
     */
    public CreateTags addTag(String resourceId, String key, String value)
    {
        // For example, a second addTag sends ResourceId.2, Tag.2.Key and Tag.2.Value.
        int index = ++tagCount;

        setQueryParam("ResourceId." + index + "", resourceId);
        setQueryParam("Tag." + index + ".Key", key);
        setQueryParam("Tag." + index + ".Value", value);

        return this;
    }

    public void call() throws IOException
    {
        sendWithRetry().validate();
    }
}
