/*
 * Builds an SES SendEmail request through chained setters. Message bodies are written as post
 * parameters, while the subject, charsets and reply-to addresses are written as query parameters.
 * call sends the request through the parent class. When logging was asked for, it then records the
 * message id, sender, first recipient, subject and external IP in the SimpleDB domain
 * SimpleEmailSenderLog on a separate thread.
 */
package com.nortetix.aws.ses;

import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.AccessDeniedException;
import com.nortetix.aws.exception.SESException;
import com.nortetix.aws.simpledb.CreateDomainRequest;
import com.nortetix.aws.simpledb.PutAttributesRequest;
import com.nortetix.infrastructure.LogUtils;

import java.io.IOException;
import java.util.Date;

public class SimpleEmailSender extends AbstractEmailSender<SimpleEmailSender> {
	private final boolean logEmail;
	private int replyToCount = 0;
	/**
	 * Volatile so that one logging thread sees when another has already created the domain; once
	 * this is true, later sends skip CreateDomain.
	 */
	private volatile boolean didCreateDomain = false;

	/** Creates a SimpleEmailSender that does not log its messages to SimpleDB */
	public SimpleEmailSender(Signer signer) {
		this(signer, false);
	}

	/**
	 * Creates a SimpleEmailSender that logs all messages sent to SimpleDB (if true)
	 * 
	 */
	public SimpleEmailSender(Signer signer, boolean logEmailToSimpleDB) {
		super(signer);
		logEmail = logEmailToSimpleDB;
		setQueryParam("Action", "SendEmail");
	}

	public SimpleEmailSender addReplyTo(String replyTo) {
		// Pre-increment numbers addresses from 1: the first call writes ReplyToAddresses.member.1
		// and the second writes member.2.
		setQueryParam("ReplyToAddresses.member." + ++replyToCount, replyTo);
		return this;
	}

	public SimpleEmailSender setBodyText(String body) {
		return setBodyText(body, "utf-8");
	}

	public SimpleEmailSender setBodyText(String body, String charset) {
		// The body travels as a post parameter while its charset, which defaults to utf-8 in the
		// one-argument overload, is a query parameter.
		setPostParam("Message.Body.Text.Data", body);
		setQueryParam("Message.Body.Text.Charset", charset);
		return this;
	}

	public SimpleEmailSender setBodyHtml(String html) {
		return setBodyHtml(html, "utf-8");
	}

	public SimpleEmailSender setBodyHtml(String html, String charset) {
		setPostParam("Message.Body.Html.Data", html);
		setQueryParam("Message.Body.Html.Charset", charset);
		return this;
	}

	public SimpleEmailSender setSubject(String subject) {
		return setSubject(subject, "utf-8");
	}

	public SimpleEmailSender setSubject(String subject, String charset) {
		setQueryParam("Message.Subject.Data", subject);
		setQueryParam("Message.Subject.Charset", charset);
		return this;
	}

	@Override
	public SimpleEmailSender addRecipientTo(String recipient) {
		// Overridden only to narrow the return type, so chaining keeps access to
		// SimpleEmailSender's setters.
		super.addRecipientTo(recipient);
		return this;
	}

	@Override
	public SimpleEmailSender setFrom(String from) {
		super.setFrom(from);
		return this;
	}

	@Override
	public EmailResult call() throws IOException, SESException {
		EmailResult result = super.call();
		if (logEmail) {
			// The thread captures result, so the logged message id is the one returned; call
			// returns without waiting for the log write.
			Thread logEmailThread = new Thread("Log SimpleEmailSender") { public void run() {
				try {
					String externalIp = LogUtils.getExternalAddress(false);

					if (!didCreateDomain) {
						new CreateDomainRequest(getSigner(), false, "SimpleEmailSenderLog").call();
						didCreateDomain = true;
					}

					PutAttributesRequest simpleDb = new PutAttributesRequest(getSigner(), true, "SimpleEmailSenderLog", result.getMessageId())
							.setAttribute("timestamp", new Date().toString()).setAttribute("ipAddress", externalIp)
							.setAttribute("source", getFrom())
							.setAttribute("firstRecipient", getFirstRecipient())
							.setAttribute("subject", getParam("Message.Subject.Data"));

					if (getSigner() != null) simpleDb.setAttribute("accessKey", getSigner().getAccessKey());
					simpleDb.call();
				} catch (AccessDeniedException accessKeyNotApproved) {
					// access denied to the log domain is ignored
				}
				catch (Throwable t) {
					// Any other failure, including failure to create the domain, is only printed
					// to stderr; the send itself has already succeeded.
					System.err.println("Outbound email message " + result.getMessageId() + " could not be logged: " + t.toString());
				}
			}
			};
			// A non-daemon thread keeps the JVM alive until the log write ends.
			logEmailThread.setDaemon(false);
			logEmailThread.start();
		}

		return result;
	}

}
