/*
 * Asks SES to verify an email address; call sends the request with retries and validates the
 * response, returning nothing.
 */
package com.nortetix.aws.ses;

import com.nortetix.aws.Signer;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class VerifyEmailIdentity extends SESRequest {
	public VerifyEmailIdentity(@Nullable Signer signer, String emailAddress) {
		super(signer);
		setQueryParam("Action", "VerifyEmailIdentity");
		setQueryParam("EmailAddress", emailAddress);
	}

	public void call() throws IOException {
		sendWithRetry().validate();
	}
}
