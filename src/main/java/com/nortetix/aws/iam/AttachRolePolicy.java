package com.nortetix.aws.iam;

import com.nortetix.aws.Signer;

import java.io.IOException;

/** Attaches a managed policy to a role. */
public class AttachRolePolicy extends IAMRequest<AttachRolePolicy> {
    public AttachRolePolicy(Signer signer, String roleName, String policyArn) {
        super(signer, "AttachRolePolicy");
        setPostParam("RoleName", roleName);
        setPostParam("PolicyArn", policyArn);
    }

    public void call() throws IOException {
        send();
    }
}
