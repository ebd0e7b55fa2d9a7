package com.nortetix.aws.iam;

import com.nortetix.aws.Signer;

import java.io.IOException;

/** STS AssumeRole: temporary credentials of a role. */
public class AssumeRole extends IAMRequest<AssumeRole> {
    public AssumeRole(Signer signer, String roleArn, String roleSessionName) {
        super(signer, "AssumeRole", "sts", "https://sts.amazonaws.com/", "2011-06-15");
        setPostParam("RoleArn", roleArn);
        setPostParam("RoleSessionName", roleSessionName);
    }

    public AssumeRoleResult call() throws IOException {
        org.w3c.dom.Document answer = send();
        return new AssumeRoleResult(new Credentials(text(answer, "AccessKeyId"), text(answer, "SecretAccessKey"), text(answer, "SessionToken")));
    }
}
