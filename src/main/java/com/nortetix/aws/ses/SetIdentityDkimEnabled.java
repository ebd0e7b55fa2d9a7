/*
 * Builds the SetIdentityDkimEnabled action for one identity, passing the flag as the text "true"
 * or "false". Call sends it with retries and only validates the reply, returning nothing.
 */
package com.nortetix.aws.ses;

import com.nortetix.aws.Signer;

import java.io.IOException;

/** Turns DKIM signing of an identity's mail on or off. */
public class SetIdentityDkimEnabled extends SESRequest<SetIdentityDkimEnabled> {
    public SetIdentityDkimEnabled(Signer signer, String identity, boolean enabled) {
        super(signer);
        setQueryParam("Action", "SetIdentityDkimEnabled");
        setQueryParam("Identity", identity);
        setQueryParam("DkimEnabled", String.valueOf(enabled));
    }

    public void call() throws IOException {
        sendWithRetry().validate();
    }
}
