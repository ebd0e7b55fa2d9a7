package com.nortetix.aws.sns;

import com.nortetix.aws.AwsLogHandler;
import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.MessageRejectedException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.LogManager;
import java.util.logging.SimpleFormatter;

import org.jetbrains.annotations.NotNull;

/**
 * Save log messages to an SNS topic. Configuration is via the declared properties:
 * <ul>
 * <li>com.nortetix.aws.sns.SNSLogHandler.accessKey</li>
 * <li>com.nortetix.aws.sns.SNSLogHandler.secretKey</li>
 * <li>com.nortetix.aws.sns.SNSLogHandler.topicArn (required)</li>
 * </ul>
 *
 * If neither the access key nor the secret key is set, the keys are from an IAM role.
 */
public class SNSLogHandler extends AwsLogHandler
{
	/**
	 * The Log Manager property keys.
	 */
	private static final String TOPIC_KEY;
	private static final String ACCESS_KEY;
	private static final String SECRET_KEY;

	static
	{
		// Property names are built from the class name, e.g.
		// "com.nortetix.aws.sns.SNSLogHandler.topicArn".
		String className = SNSLogHandler.class.getName();
		TOPIC_KEY = className + ".topicArn";
		ACCESS_KEY = className + ".accessKey";
		SECRET_KEY = className + ".secretKey";
	}

	/**
	 * The maximum length of a message sent to SNS.
	 */
	private static final int MAX_LENGTH = 256 * 1024;

	/**
	 * The SNS topic to write to.
	 */
	private final String topicArn;

	/**
	 * The signer to use.
	 */
	private final Signer signer;

	/**
	 * Constructor using LogManager settings.
	 */
	public SNSLogHandler()
	{
		super(true);

		LogManager manager = LogManager.getLogManager();
		setFormatter(new SimpleFormatter());
		topicArn = manager.getProperty(TOPIC_KEY);
		// A missing topic ARN fails construction, so the handler is never created without a topic.
		if (topicArn == null)
		{
			throw new IllegalArgumentException("You must set the " + TOPIC_KEY + " property in the log configuration file.");
		}

		String accessKey = manager.getProperty(ACCESS_KEY);
		String secretKey = manager.getProperty(SECRET_KEY);
		Signer resolvedSigner = null;
		// The role signer is tried only when both keys are absent. If the role lookup fails, a
		// line is printed and the key checks below then throw for the missing access key.
		if (accessKey == null && secretKey == null)
		{
			try
			{
				resolvedSigner = Signer.getSignerForRole();
			}
			catch (IOException e)
			{
				System.err.println("Access key and/or secret key are not set, and could not get Signer for role.");
			}
		}
		// When exactly one key is set, construction throws for the other one.
		if (resolvedSigner == null)
		{
			if (accessKey == null)
			{
				throw new IllegalArgumentException("You must set the " + ACCESS_KEY + " property in the log configuration file.");
			}
			if (secretKey == null)
			{
				throw new IllegalArgumentException("You must set the " + SECRET_KEY + " property in the log configuration file.");
			}
			resolvedSigner = new Signer(accessKey, secretKey);
		}
		signer = resolvedSigner;

		setFormatter(new SimpleFormatter());
	}

	/**
	 * Construct an SNSLogHandler. The signer to use will be the one for the IAM role.
	 *
	 * @param topicArn the topic to write to
	 * @param autoflush true if each message should be flushed as it is written
	 * @throws IOException if the signer for the role can't be obtained
	 */
	public SNSLogHandler(String topicArn, boolean autoflush) throws IOException
	{
		// The role signer is fetched before delegating, so its IOException reaches the caller.
		this(Signer.getSignerForRole(), topicArn, autoflush);
	}

	/**
	 * Construct an SNSLogHandler.
	 *
	 * @param signer the signer to use
	 * @param topicArn the topic to write to
	 * @param autoflush true if each message should be flushed as it is written
	 */
	public SNSLogHandler(@NotNull Signer signer, String topicArn, boolean autoflush)
	{
		// Handlers built this way publish asynchronously.
		this(signer, topicArn, autoflush, true);
	}

	/**
	 * Construct an SNSLogHandler.
	 *
	 * @param signer the signer to use
	 * @param topicArn the topic to write to
	 * @param autoflush true if each message should be flushed as it is written
	 * @param asynchronous true if messages should be published asynchronously
	 */
	public SNSLogHandler(@NotNull Signer signer, String topicArn, boolean autoflush, boolean asynchronous)
	{
		super(autoflush, asynchronous);

		this.signer = signer;
		this.topicArn = topicArn;
	}

	@Override
	protected void publish(StringBuilder sb) throws IOException, MessageRejectedException
	{
		String message = sb.toString();
		// Text longer than MAX_LENGTH (256 * 1024 = 262,144) bytes in UTF-8 is cut before
		// publishing, in proportion to its encoded length until it fits.
		int byteLength;
		while ((byteLength = message.getBytes(StandardCharsets.UTF_8).length) > MAX_LENGTH)
		{
			message = message.substring(0, (int) ((long) message.length() * MAX_LENGTH / byteLength) - 1);
		}
		// Each batch becomes one plain-text Publish over SSL, using getSubject() as the subject.
		new Publish(signer, true, message, false, topicArn)
				.setSubject(getSubject())
				.call();
	}
}
