/*
 * Creates a SimpleDB domain by name; call sends the request with retries and validates the
 * response, returning nothing.
 */
package com.nortetix.aws.simpledb;

import com.nortetix.aws.Signer;

import java.io.IOException;

public class CreateDomainRequest extends SimpleDbRequest {

	public CreateDomainRequest(Signer signer, boolean encrypt, String domain) {
		super(signer, encrypt);
		setQueryParam("Action", "CreateDomain");
		setQueryParam("DomainName", domain);
	}
	
	public void call() throws IOException {
		sendWithRetry().validate();
	}

}
