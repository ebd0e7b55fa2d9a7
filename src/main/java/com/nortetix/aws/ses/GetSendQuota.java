/*
 * Asks SES for the account's sending quota. The constructor names the action. Call sends it with
 * retries, validates the reply and parses the Max24HourSend text as a double into a SendQuota.
 */
package com.nortetix.aws.ses;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.xml.DomUtils;

import java.io.IOException;

/** How much mail SES lets the account send. */
public class GetSendQuota extends SESRequest<GetSendQuota> {
    public GetSendQuota(Signer signer) {
        super(signer);
        setQueryParam("Action", "GetSendQuota");
    }

    public SendQuota call() throws IOException {
        AwsResult result = sendWithRetry();
        result.validate();
        String max24HourSend = DomUtils.getRecursiveChildText(result.getDocument().getDocumentElement(), "Max24HourSend");
        return new SendQuota(Double.parseDouble(max24HourSend));
    }
}
