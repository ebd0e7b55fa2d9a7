/*
 * Requests a snapshot of the given volume, with an optional description and DryRun flag, and
 * builds a Snapshot from the validated response.
 */
package com.nortetix.aws.ec2;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;

import java.io.IOException;

import org.w3c.dom.Element;

/**
 * Creates a snapshot of an Amazon EBS volume.
 */
public class CreateSnapshot extends EC2Request
{
    public CreateSnapshot(Signer signer, String volumeId)
    {
        super(signer);
        setQueryParam("Action", "CreateSnapshot");
        setQueryParam("VolumeId", volumeId);
    }

    public CreateSnapshot setDescription(String description)
    {
        setQueryParam("Description", description);
        return this;
    }

    public CreateSnapshot setDryRun(boolean dryRun)
    {
        setQueryParam("DryRun", String.valueOf(dryRun));
        return this;
    }

    public Snapshot call() throws IOException
    {
        AwsResult awsResult = sendWithRetry();
        awsResult.validate();

        // The Snapshot is built from the CreateSnapshotResponse element itself, so its fields are
        // read at the response's top level rather than from a nested element.
        Element snapshotElement = (Element) awsResult.getDocument().getElementsByTagName("CreateSnapshotResponse").item(0);
        return new Snapshot(snapshotElement);
    }
}
