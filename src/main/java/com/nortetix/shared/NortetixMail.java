/*
 * Builds MIME e-mail messages and hands them to a process-wide Sender, which by default delivers
 * them through javax.mail Transport. The createMessage overloads come in two shapes: one body
 * whose HTML-ness is guessed from its opening text, with optional attachments, or separate HTML
 * and plain-text bodies. Each shape has a variant that builds its Session from given Properties
 * instead of the JVM default session. quicksend chains createMessage and sendMessage, and
 * sendMessage logs every send before delegating. The default sender withholds delivery and prints
 * message contents to standard output when the dev-mode system property is set.
 */
package com.nortetix.shared;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends e-mail through a pluggable {@link Sender}; by default messages are sent via javax.mail.
 */
public class NortetixMail {
    
    private static final Logger log = Logger.getLogger(NortetixMail.class.getName());

    /**
     * Replaceable delivery strategy; sendMessage always routes through whichever one is currently
     * installed.
     */
    public interface Sender {
        void sendMessage(MimeMessage msg, java.util.Properties p) throws MessagingException;
    }

    /**
     * Static, so setSender changes delivery for every caller in the JVM from that point on.
     */
    @NotNull
    private static Sender sender = new SMTPTransportSender();

    public static void setSender(@NotNull Sender sender) {
        NortetixMail.sender = sender;
    }

    public static void quicksend(String from, String to, String subject, String body) throws MessagingException {
        // Passes no attachments, but the array overload of createMessage still builds an empty
        // map, so the message comes out multipart.
        quicksend(from, to, subject, body, null);
    }

    public static void quicksend(String from, String to, String subject, String body, DataSource[] attachments) throws MessagingException {
    	Session.getDefaultInstance(System.getProperties());
        // The message is built on the JVM default session and sent with the system properties.
        MimeMessage msg = createMessage(from, to, subject, body, attachments);
        sendMessage(msg);
    }

    public static void quicksend(String from, String to, String subject, String body, DataSource[] attachments, Properties properties) throws MessagingException {
        // The same Properties build the message's session and are also passed on to the Sender.
        MimeMessage msg = createMessage(from, to, subject, body, attachments, properties);
        sendMessage(msg, properties);
    }

    public static void sendMessage(MimeMessage msg) throws MessagingException {
        // System properties stand in when no Properties are given.
        sendMessage(msg, System.getProperties());
    }

    public static void sendMessage(MimeMessage msg, java.util.Properties p) throws MessagingException {
        // getFrom()[0] needs a From address; every createMessage path in this class sets one.
        log.log(Level.INFO, "Sending email from '" + msg.getFrom()[0] + "' to '" + Arrays.asList(msg.getAllRecipients()) + "', subject '" + msg.getSubject() + "'");
        sender.sendMessage(msg, p);
    }

    /**
     * Walks the parts depth-first: nested multiparts are expanded in place, and every leaf part
     * and its content are printed to standard output.
     */
    private static void dumpContentsRecursively(MimeMultipart multipart) throws MessagingException, IOException {
        for(int i=0; i<multipart.getCount(); i++) {
            BodyPart eachPart = multipart.getBodyPart(i);
            Object o = eachPart.getContent();
            if (o instanceof MimeMultipart) {
                dumpContentsRecursively((MimeMultipart)o);
            } else {
                System.out.println("MESSAGE PART "+eachPart);
                System.out.println(o.toString());
            }
        }
    }




    /**
     * Send e-mail via javax.mail.Transport.
     */
    private static class SMTPTransportSender implements Sender {

        @Override
        public void sendMessage(MimeMessage msg, java.util.Properties p) throws MessagingException {
            // Connection settings, including any password, come from the Session the message was
            // built with rather than from the p argument.
            Properties properties = msg.getSession().getProperties();
            // The mail.smtp.password value wins, and mail.smtps.password is only the fallback.
            String password = properties.getProperty("mail.smtp.password", properties.getProperty("mail.smtps.password"));
            /*
             * If a javax.mail package has password set, attempt to use it
             * instead.
             */
            boolean devmode = (Boolean.getBoolean("com.nortetix.devmode") && !Boolean.getBoolean("mail.smtp.sendindevmode"));

            /*
             * The system property com.nortetix.devmode = true indicates that
             * mail will not be sent. If the system property
             * mail.smtp.sendindevmode=true is also set, then we send the
             * email anyway.
             */
            if(!devmode) {

                // a password is set
                if(password != null) {
                    // User, host and port are read for the log line and the authenticated send. An
                    // absent port defaults to -1, which is logged as the default port, while a
                    // non-numeric port makes parseInt throw NumberFormatException.
                    String user = properties.getProperty("mail.smtp.user");
                    String host = properties.getProperty("mail.smtp.host");
                    int port = Integer.parseInt(properties.getProperty("mail.smtp.port", "-1"));
                    // Every session property is logged except keys containing "password", which
                    // keeps mail.smtp.password and mail.smtps.password out of the log.
                    for(String key : properties.stringPropertyNames()) {
                        if(!key.contains("password")) log.info(key+" = "+properties.getProperty(key));
                    }
                    log.log(Level.INFO, "Authenticating to SMTP server " + host + " as " + user + ":xxxxx on "+(port==-1? "default port" : "port "+port));
                    // Transport.send with a user and password authenticates, using the host and
                    // port from the message's session.
                    Transport.send(msg, user, password);
                }

                else {
                    // Without a password the send relies entirely on what the session properties
                    // configure.
                    Transport.send(msg);
                }
            }

            else {
                try {
                    // Dev-mode path: nothing is delivered; the headers go to the warning log and
                    // the body goes to standard output.
                    log.log(Level.WARNING, "DEVMODE: Message is not being delivered!  From: " + msg.getFrom()[0] + ", To: " + Arrays.asList(msg.getAllRecipients()) + ", Subject: "+msg.getSubject());

                    // Multipart bodies are printed part by part; any other content is printed
                    // whole.
                    if(msg.getContent() instanceof MimeMultipart) {
                        MimeMultipart multipart = (MimeMultipart) msg.getContent();
                        NortetixMail.dumpContentsRecursively(multipart);
                    }
                    else {
                        System.out.println(msg.getContent());
                    }
                }
                catch(IOException e) {
                    // Sender.sendMessage declares only MessagingException, so an IOException from
                    // reading the content is rethrown unchecked.
                    throw new RuntimeException(e);
                }
            }
        }
    }

	/**
	 * Checks the three header values, then creates a message on a new Session built from the given
	 * properties, stamped with the current time. InternetAddress.parse accepts a comma-separated
	 * list, so two addresses joined by a comma become two TO recipients.
	 */
	private static MimeMessage createEmptyMimeMessage(String from, String to, String subject, java.util.Properties properties) throws MessagingException {
		if(from == null)
			throw new IllegalArgumentException("from must not be null.");
		if(to == null)
			throw new IllegalArgumentException("to must not be null.");
		if(subject == null)
			throw new IllegalArgumentException("subject must not be null.");

		MimeMessage msg = new MimeMessage(Session.getInstance(properties));
		msg.setSentDate(new Date());
		msg.setFrom(new InternetAddress(from));
		msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		msg.setSubject(subject);

		return msg;
	}

	/**
	 * Same checks and headers as the Properties variant, but on the default session.
	 */
	private static MimeMessage createEmptyMimeMessage(String from, String to, String subject) throws MessagingException {
		if(from == null)
			throw new IllegalArgumentException("from must not be null.");
		if(to == null)
			throw new IllegalArgumentException("to must not be null.");
		if(subject == null)
			throw new IllegalArgumentException("subject must not be null.");

		// Session.getDefaultInstance returns one JVM-wide session, created from the system
		// properties on its first call. Later changes to the system properties do not reach it.
		MimeMessage msg = new MimeMessage(Session.getDefaultInstance(System.getProperties()));
		msg.setSentDate(new Date());
		msg.setFrom(new InternetAddress(from));
		msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		msg.setSubject(subject);

		return msg;
	}

	public static MimeMessage createMessage(String from, String to, String subject, String body, DataSource[] attachments) throws MessagingException {
		// Null entries are skipped and entries are keyed by getName, so when two sources share a
		// name only the later one is kept. A null array still yields an empty map, so the result
		// is always multipart.
		HashMap<String, DataSource> map = new HashMap<String, DataSource>();
		if( attachments != null) {
			for(DataSource data : attachments) {
				if(data != null)
					map.put(data.getName(), data);
			}
		}
		return createMessage(from, to, subject, body, map);
	}

	public static MimeMessage createMessage(String from, String to, String subject, String body, Map<String, DataSource> attachments) throws MessagingException {
		if(body == null)
			throw new IllegalArgumentException("body must not be null.");

		MimeMessage msg = createEmptyMimeMessage(from, to, subject);

		// HTML is detected only by these exact prefixes. "<html>" and "<!DOCTYPE html" match, but
		// "<Html>" or a body with leading whitespace is sent as plain text.
		boolean isHtml = body.length() > 0 && (body.startsWith("<HTML") || body.startsWith("<html") || body.startsWith("<!DOCTYPE ") || body.startsWith("<!doctype "));

		// Only a null map gives a single-part message; an empty map still gives a multipart with
		// just the text part.
		if(attachments != null) {
			// Multipart body: the text part followed by one part per attachment
			Multipart content = new MimeMultipart();
			MimeBodyPart textPart = new MimeBodyPart();
			textPart.setText(body, "UTF-8");
			if(isHtml)
				textPart.setHeader("content-type", "text/html; charset=UTF-8");
			content.addBodyPart(textPart);

			// HashMap iteration order decides the attachment order, so it need not match the
			// caller's order.
			for(String fileName : attachments.keySet()) {
				MimeBodyPart attachmentPart = new MimeBodyPart();
				attachmentPart.setDataHandler(new DataHandler(attachments.get(fileName)));
				attachmentPart.setFileName(fileName);
				content.addBodyPart(attachmentPart);
			}
			msg.setContent(content);
		}
		else {
			// Single-part message, with the same header override as above when the body looks like
			// HTML.
			msg.setText(body, "UTF-8");
			if(isHtml)
				msg.setHeader("content-type", "text/html; charset=UTF-8");
		}
		return msg;
	}
	
    public static MimeMessage createMessage(String from, String to, String subject, String html, String plainText) throws MessagingException {
        // Counts the bodies supplied: one body gives a multipart/mixed holding that single part,
        // and two give multipart/alternative.
        int bodyCount = 0;
        if (html != null) bodyCount++;
        if (plainText != null) bodyCount++;

        if (bodyCount == 0)
            throw new IllegalArgumentException("No html or plaintext specified");

        MimeMessage mimeMessage = createEmptyMimeMessage(from, to, subject);

        MimeMultipart multipart = new MimeMultipart(bodyCount == 1 ? "mixed" : "alternative");
        mimeMessage.setContent(multipart);

        // Plain text is added before HTML. In multipart/alternative the last part is the preferred
        // rendition, so clients that can show HTML pick it.
        if (plainText != null) {
            MimeBodyPart plainTextPart = new MimeBodyPart();
            plainTextPart.setText(plainText, "UTF-8");
            multipart.addBodyPart(plainTextPart);
        }

        if (html != null) {
            MimeBodyPart htmlPart = new MimeBodyPart();
            htmlPart.setContent(html, "text/html; charset=UTF-8");
            multipart.addBodyPart(htmlPart);
        }

        return mimeMessage;
    }
    
	/**
	 * Same as the array overload without Properties, except that the message session comes from
	 * the given properties.
	 */
	public static MimeMessage createMessage(String from, String to, String subject, String body, DataSource[] attachments, Properties properties) throws MessagingException {
		HashMap<String, DataSource> map = new HashMap<String, DataSource>();
		if( attachments != null) {
			for(DataSource data : attachments) {
				if(data != null)
					map.put(data.getName(), data);
			}
		}
		return createMessage(from, to, subject, body, map, properties);
	}

	/**
	 * Mirrors the Map overload above; only the source of the session differs.
	 */
	public static MimeMessage createMessage(String from, String to, String subject, String body, Map<String, DataSource> attachments, Properties properties) throws MessagingException {
		if(body == null)
			throw new IllegalArgumentException("body must not be null.");

		MimeMessage msg = createEmptyMimeMessage(from, to, subject, properties);

		boolean isHtml = body.length() > 0 && (body.startsWith("<HTML") || body.startsWith("<html") || body.startsWith("<!DOCTYPE ") || body.startsWith("<!doctype "));

		if(attachments != null) {
			// Multipart body: the text part followed by one part per attachment
			Multipart content = new MimeMultipart();
			MimeBodyPart textPart = new MimeBodyPart();
			textPart.setText(body, "UTF-8");
			if(isHtml)
				textPart.setHeader("content-type", "text/html; charset=UTF-8");
			content.addBodyPart(textPart);

			for(String fileName : attachments.keySet()) {
				MimeBodyPart attachmentPart = new MimeBodyPart();
				attachmentPart.setDataHandler(new DataHandler(attachments.get(fileName)));
				attachmentPart.setFileName(fileName);
				content.addBodyPart(attachmentPart);
			}
			msg.setContent(content);
		}
		else {
			msg.setText(body, "UTF-8");
			if(isHtml)
				msg.setHeader("content-type", "text/html; charset=UTF-8");
		}
		return msg;
	}
	
    /**
     * Mirrors the html and plain-text overload above, with the session built from the given
     * properties.
     */
    public static MimeMessage createMessage(String from, String to, String subject, String html, String plainText, Properties properties) throws MessagingException {
        int bodyCount = 0;
        if (html != null) bodyCount++;
        if (plainText != null) bodyCount++;

        if (bodyCount == 0)
            throw new IllegalArgumentException("No html or plaintext specified");

        MimeMessage mimeMessage = createEmptyMimeMessage(from, to, subject, properties);

        MimeMultipart multipart = new MimeMultipart(bodyCount == 1 ? "mixed" : "alternative");
        mimeMessage.setContent(multipart);

        if (plainText != null) {
            MimeBodyPart plainTextPart = new MimeBodyPart();
            plainTextPart.setText(plainText, "UTF-8");
            multipart.addBodyPart(plainTextPart);
        }

        if (html != null) {
            MimeBodyPart htmlPart = new MimeBodyPart();
            htmlPart.setContent(html, "text/html; charset=UTF-8");
            multipart.addBodyPart(htmlPart);
        }

        return mimeMessage;
    }
}
