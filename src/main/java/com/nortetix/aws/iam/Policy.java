package com.nortetix.aws.iam;

/** A managed IAM policy, known by its ARN. */
public class Policy {
    private final String arn;

    Policy(String arn) {
        this.arn = arn;
    }

    public String getArn() {
        return arn;
    }

    /** The ARN of the account's policy of that name. */
    public static String nameToArn(String accountId, String policyName) {
        return "arn:aws:iam::" + accountId + ":policy/" + policyName;
    }
}
