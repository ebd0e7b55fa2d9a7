package com.nortetix.aws;

/**
 * How a service writes its answers.
 */
public enum ResponseStyle {
    xml
}
