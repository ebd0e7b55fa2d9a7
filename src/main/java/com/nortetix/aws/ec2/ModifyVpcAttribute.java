/*
 * Sends a ModifyVpcAttribute query for one VPC that changes at most one DNS attribute. The two
 * setters prevent combining attributes, and call() sends and validates the request, returning
 * nothing.
 */
package com.nortetix.aws.ec2;

import com.nortetix.aws.Signer;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class ModifyVpcAttribute extends EC2Request {

    public ModifyVpcAttribute(Signer signer, @NotNull String vpcId) {
        super(signer);
        setQueryParam("Action", "ModifyVpcAttribute");
        setQueryParam("VpcId", vpcId);
    }

    public ModifyVpcAttribute setEnableDnsHostnames(boolean enableDnsHostnames) {
        // Each setter checks the other attribute's parameter, so whichever is set first wins and
        // the other setter then throws IllegalStateException; repeating the same setter just
        // overwrites its value.
        if (getParam("EnableDnsSupport.Value") != null)
            throw new IllegalStateException("You cannot set multiple attributes in a single call.");
        setQueryParam("EnableDnsHostnames.Value", String.valueOf(enableDnsHostnames));
        return this;
    }

    public ModifyVpcAttribute setEnableDnsSupport(boolean enableDnsSupport) {
        if (getParam("EnableDnsHostnames.Value") != null)
            throw new IllegalStateException("You cannot set multiple attributes in a single call.");
        setQueryParam("EnableDnsSupport.Value", String.valueOf(enableDnsSupport));
        return this;
    }

    public void call() throws IOException {
        sendWithRetry().validate();
    }

}
