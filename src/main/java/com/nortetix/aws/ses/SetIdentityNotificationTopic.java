package com.nortetix.aws.ses;

import com.nortetix.aws.Signer;

import java.io.IOException;

/** Sends an identity's notifications of one type to an SNS topic (none when the topic is null). */
public class SetIdentityNotificationTopic extends SESRequest<SetIdentityNotificationTopic> {
    public SetIdentityNotificationTopic(Signer signer, String identity, NotificationType type, String snsTopicArn) {
        super(signer);
        setQueryParam("Action", "SetIdentityNotificationTopic");
        setQueryParam("Identity", identity);
        setQueryParam("NotificationType", type.name());
        if (snsTopicArn != null) setQueryParam("SnsTopic", snsTopicArn);
    }

    public void call() throws IOException {
        sendWithRetry().validate();
    }
}
