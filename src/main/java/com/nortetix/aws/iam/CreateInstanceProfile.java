package com.nortetix.aws.iam;

import com.nortetix.aws.Signer;

import java.io.IOException;

/** Creates an instance profile, which carries a role onto an EC2 instance. */
public class CreateInstanceProfile extends IAMRequest<CreateInstanceProfile> {
    public CreateInstanceProfile(Signer signer, String instanceProfileName, String path) {
        super(signer, "CreateInstanceProfile");
        setPostParam("InstanceProfileName", instanceProfileName);
        if (path != null) setPostParam("Path", path);
    }

    public InstanceProfile call() throws IOException {
        org.w3c.dom.Document answer = send();
        return new InstanceProfile(text(answer, "InstanceProfileName"), text(answer, "Arn"));
    }
}
