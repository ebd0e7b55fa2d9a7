package com.nortetix.aws.sqs;

import com.nortetix.aws.Signer;

import java.io.IOException;
import java.util.List;

/**
 * Implements DeleteMessageBatch from the AWS SQS REST API.
 */
public class DeleteMessageBatch extends SQSRequest
{
	/**
	 * Batch list to process.
	 */
	private final List<Message> messagesToDelete;

	/**
	 * Constructor.
	 *
	 * @param signer the signer to use, or null to make anonymous calls
	 * @param encrypt use an encrypted (SSL) connection
	 * @param queueUrl the URL of the queue to process
	 * @param messagesToDelete list of messages to delete
	 */
	public DeleteMessageBatch(Signer signer, boolean encrypt, String queueUrl,
			List<Message> messagesToDelete)
	{
		super(signer, encrypt, queueUrl);
		this.messagesToDelete = messagesToDelete;
	}

	/**
	 * Delete the messages, sending up to 10 messages in each request.
	 *
	 * @throws IOException if there was an I/O error sending the request
	 */
	public void call() throws IOException
	{
		int index = 0;
		int batchIndex = 0;
		// Holds the total message count so the final partial batch can be recognised.
		int allCount = messagesToDelete.size();
		for (Message message : messagesToDelete)
		{
			++batchIndex;
			++index;
			setQueryParam("DeleteMessageBatchRequestEntry." + batchIndex + ".Id", message.getMessageId());
			setQueryParam("DeleteMessageBatchRequestEntry." + batchIndex + ".ReceiptHandle", message.getReceiptHandle());

			// A batch is sent at 10 entries or at the last message. For example, 23 messages go
			// out as 10, 10 and 3, and an empty list sends nothing.
			if (batchIndex == 10 || index == allCount)
			{
				// Version and Action are set again for each batch because clearAllParams() removes
				// them.
				setQueryParam("Version", "2012-11-05");
				setQueryParam("Action", "DeleteMessageBatch");
				sendWithRetry().validate();
				// Clearing the parameters restarts the next batch at entry 1 and stops earlier
				// entries from being sent again.
				clearAllParams();
				batchIndex = 0;
			}
		}
	}
}
