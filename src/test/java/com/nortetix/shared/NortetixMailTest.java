/*
 * Sends a message with NortetixMail.quicksend to a GreenMail SMTP server running in the test and
 * reads it back. It then checks that createMessage labels an HTML body as UTF-8, both when the
 * body is the whole message and when it is the first part of a multipart.
 */
package com.nortetix.shared;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.Properties;

import javax.activation.DataSource;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

class NortetixMailTest {

    @Test
    void sendsAMessageThroughAnSmtpServer() throws Exception {
        // Port 0 lets GreenMail take a free port; the real port is read back for mail.smtp.port.
        GreenMail server = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        server.start();
        try {
            Properties properties = new Properties();
            properties.setProperty("mail.smtp.host", "127.0.0.1");
            properties.setProperty("mail.smtp.port", String.valueOf(server.getSmtp().getPort()));
            NortetixMail.quicksend("sender@example.com", "reader@example.com", "Hello", "Body text", null, properties);

            MimeMessage[] received = server.getReceivedMessages();
            // Exactly one message must arrive, so a second send or a lost send both fail.
            assertEquals(1, received.length);
            assertEquals("Hello", received[0].getSubject());
            assertEquals("reader@example.com", received[0].getAllRecipients()[0].toString());
            assertTrue(GreenMailUtil.getBody(received[0]).contains("Body text"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop();
        }
    }

    @Test
    void htmlBodyKeepsItsCharsetWithAndWithoutAttachments() throws Exception {
        // The cast picks the Map overload, which with null gives a single-part message carrying
        // the HTML type itself. The DataSource[] overload below gives a multipart even with null,
        // with the HTML as part 0.
        MimeMessage plain = NortetixMail.createMessage("a@example.com", "b@example.com", "Hi", "<html>Grüße</html>", (Map<String, DataSource>) null);
        assertEquals("text/html; charset=UTF-8", plain.getContentType());
        MimeMessage multipart = NortetixMail.createMessage("a@example.com", "b@example.com", "Hi", "<html>Grüße</html>", (DataSource[]) null);
        assertEquals("text/html; charset=UTF-8", ((MimeMultipart) multipart.getContent()).getBodyPart(0).getContentType());
    }
}
