package com.nortetix.aws.iam;

/** An instance profile: its name and ARN. */
public class InstanceProfile {
    private final String name;
    private final String arn;

    InstanceProfile(String name, String arn) {
        this.name = name;
        this.arn = arn;
    }

    @Override
    public String toString() {
        return "InstanceProfile{name='" + name + "', arn='" + arn + "'}";
    }
}
