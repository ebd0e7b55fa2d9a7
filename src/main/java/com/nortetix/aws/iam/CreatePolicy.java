package com.nortetix.aws.iam;

import com.nortetix.aws.Signer;

import java.io.IOException;

/** Creates a managed policy from its JSON document. */
public class CreatePolicy extends IAMRequest<CreatePolicy> {
    public CreatePolicy(Signer signer, String policyName, String policyDocument) {
        super(signer, "CreatePolicy");
        setPostParam("PolicyName", policyName);
        setPostParam("PolicyDocument", policyDocument);
    }

    public CreatePolicy setDescription(String description) {
        setPostParam("Description", description);
        return this;
    }

    public Policy call() throws IOException {
        return new Policy(text(send(), "Arn"));
    }
}
