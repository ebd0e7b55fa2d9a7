/*
 * Sends a DeleteSnapshot request for one snapshot ID, with an optional DryRun flag, and validates
 * the result.
 */
package com.nortetix.aws.ec2;

import com.nortetix.aws.Signer;

import java.io.IOException;

/**
 * Deletes the specified snapshot.
 */
public class DeleteSnapshot extends EC2Request
{
    public DeleteSnapshot(Signer signer, String snapshotId)
    {
        super(signer);
        setQueryParam("Action", "DeleteSnapshot");
        setQueryParam("SnapshotId", snapshotId);
    }

    public DeleteSnapshot setDryRun(boolean dryRun)
    {
        setQueryParam("DryRun", String.valueOf(dryRun));
        return this;
    }

    public void call() throws IOException
    {
        // Nothing is returned, so a passing validate is the only sign of success.
        sendWithRetry().validate();
    }
}
