package com.nortetix.aws.iam;

import com.nortetix.aws.Signer;

import java.io.IOException;

/** Reads a role (AccessDenied tells the caller its own ARN). */
public class GetRole extends IAMRequest<GetRole> {
    public GetRole(Signer signer, String roleName) {
        super(signer, "GetRole");
        setPostParam("RoleName", roleName);
    }

    public void call() throws IOException {
        send();
    }
}
