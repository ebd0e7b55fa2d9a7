package com.nortetix.aws;

/**
 * The AWS regions, by their codes.
 */
public enum Region {
    usEast1("us-east-1"), usEast2("us-east-2"), usWest1("us-west-1"), usWest2("us-west-2"),
    caCentral1("ca-central-1"), saEast1("sa-east-1"), euWest1("eu-west-1"), euWest2("eu-west-2"),
    euCentral1("eu-central-1"), apSoutheast1("ap-southeast-1"), apSoutheast2("ap-southeast-2"),
    apNortheast1("ap-northeast-1"), apSouth1("ap-south-1");

    public final String code;

    Region(String code) {
        this.code = code;
    }

    /** The region of the code, or null. */
    public static Region getRegionByCode(String code) {
        for (Region region : values()) {
            if (region.code.equals(code)) return region;
        }
        return null;
    }

    @Override
    public String toString() {
        return code;
    }
}
