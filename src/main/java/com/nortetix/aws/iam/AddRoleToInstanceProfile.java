package com.nortetix.aws.iam;

import com.nortetix.aws.Signer;

import java.io.IOException;

/** Puts a role into an instance profile. */
public class AddRoleToInstanceProfile extends IAMRequest<AddRoleToInstanceProfile> {
    public AddRoleToInstanceProfile(Signer signer, String roleName, String instanceProfileName) {
        super(signer, "AddRoleToInstanceProfile");
        setPostParam("RoleName", roleName);
        setPostParam("InstanceProfileName", instanceProfileName);
    }

    public void call() throws IOException {
        send();
    }
}
