package com.nortetix.aws.iam;

/** An IAM user, known by its ARN (arn:aws:iam::ACCOUNT:user/NAME). */
public class User {
    private final String arn;

    User(String arn) {
        this.arn = arn;
    }

    public String getArn() {
        return arn;
    }
}
