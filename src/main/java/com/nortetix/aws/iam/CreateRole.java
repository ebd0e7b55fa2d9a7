package com.nortetix.aws.iam;

import com.nortetix.aws.Signer;

import java.io.IOException;

/** Creates an IAM role that EC2 instances may take (its trust policy names ec2.amazonaws.com). */
public class CreateRole extends IAMRequest<CreateRole> {
    public CreateRole(Signer signer, String roleName, String path) {
        super(signer, "CreateRole");
        setPostParam("RoleName", roleName);
        if (path != null) setPostParam("Path", path);
        setPostParam("AssumeRolePolicyDocument", "{\"Version\":\"2012-10-17\",\"Statement\":[{\"Effect\":\"Allow\","
                + "\"Principal\":{\"Service\":\"ec2.amazonaws.com\"},\"Action\":\"sts:AssumeRole\"}]}");
    }

    public void call() throws IOException {
        send();
    }
}
