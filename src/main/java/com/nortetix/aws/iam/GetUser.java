package com.nortetix.aws.iam;

import com.nortetix.aws.Signer;

import java.io.IOException;

/** Reads an IAM user; with no name, the user whose credentials sign the request. */
public class GetUser extends IAMRequest<GetUser> {
    public GetUser(Signer signer, String userName) {
        super(signer, "GetUser");
        if (userName != null) setPostParam("UserName", userName);
    }

    public User call() throws IOException {
        return new User(text(send(), "Arn"));
    }
}
