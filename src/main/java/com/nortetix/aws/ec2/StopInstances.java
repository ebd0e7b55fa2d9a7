/*
 * Builds a StopInstances request: instance IDs are added as InstanceId.1, InstanceId.2 and so on
 * from a counter, an optional Force flag can be set, and call sends the request and validates the
 * result without returning anything.
 */
package com.nortetix.aws.ec2;

import com.nortetix.aws.Signer;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class StopInstances extends EC2Request {
    private int instanceCount = 0;

    public StopInstances(Signer signer) {
        super(signer);
        setQueryParam("Action", "StopInstances");
    }

    public StopInstances(Signer signer, @Nullable String instanceToStop) {
        this(signer);
        // A null ID adds nothing and leaves the counter at 0, so the next added ID still becomes
        // InstanceId.1.
        if (instanceToStop != null) addInstanceId(instanceToStop);
    }

    public StopInstances addInstanceId(String instanceId) {
        int index = ++instanceCount;
        setQueryParam("InstanceId." + index, instanceId);
        return this;
    }

    public StopInstances setForce(boolean force) {
        setQueryParam("Force", String.valueOf(force));
        return this;
    }

    public void call() throws IOException {
        sendWithRetry().validate();
    }
}
