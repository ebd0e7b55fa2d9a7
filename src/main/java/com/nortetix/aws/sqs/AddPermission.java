package com.nortetix.aws.sqs;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * Implements AddPermission from the AWS SQS REST API.
 */
public class AddPermission extends SQSRequest
{
	/**
	 * Counts the members added so far. It also supplies the 1-based suffix for the next parameter
	 * pair.
	 */
	int memberCount = 0;

	/**
	 * Constructor. Builds the HTTP request object.
	 *
	 * @param signer the region, key and secret for signing
	 * @param encrypt use an encrypted (SSL) connection
	 * @param queueUrl the URL of the queue to add a policy to
	 * @param permissionLabel a unique label that identifies the permission you are adding
	 */
	public AddPermission(@Nullable Signer signer, boolean encrypt, String queueUrl, String permissionLabel)
	{
		super(signer, encrypt, queueUrl);

		setQueryParam("Action", "AddPermission");
		setQueryParam("Label", permissionLabel);
	}

	/**
	 * For each member you add to the policy, specify an AWS account ID and an action to grant
	 * permission to.
	 *
	 * @param awsAccountId an authorized AWS account
	 * @param actionName any SQS action you want to allow for the specified principal
	 * @return this
	 */
	public AddPermission addPermission(String awsAccountId, String actionName)
	{
		// Pre-increment makes the first pair AWSAccountId.1/ActionName.1. A third call writes
		// ".3", and there is no upper bound on the count.
		int index = ++memberCount;
		setQueryParam("AWSAccountId." + index, awsAccountId);
		setQueryParam("ActionName." + index, actionName);

		return this;
	}

	/**
	 * Call the API and return the response.
	 *
	 * @throws IOException if the AWS request failed for some reason
	 */
	public void call() throws IOException
	{
		AwsResult result = sendWithRetry();
		// The response body is not read; validate() only turns error responses into exceptions.
		result.validate();
	}
}
