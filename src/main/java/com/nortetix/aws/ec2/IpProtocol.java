/*
 * Four protocol choices; constant names are lowercase, so name() gives e.g. tcp.
 */
package com.nortetix.aws.ec2;

public enum IpProtocol {
    tcp,
    udp,
    icmp,
    all,
}
