package com.nortetix.aws.iam;

/** The answer to AssumeRole. */
public class AssumeRoleResult {
    private final Credentials credentials;

    AssumeRoleResult(Credentials credentials) {
        this.credentials = credentials;
    }

    public Credentials getCredentials() {
        return credentials;
    }
}
