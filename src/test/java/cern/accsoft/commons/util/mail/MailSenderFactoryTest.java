/*
 * Runs an in-memory GreenMail SMTP server on a free loopback port before each test, points a
 * sender built by the factory at it with a fixed sender address, and stops the server after each
 * test. Tests read what arrived from GreenMail to check headers, plain and HTML bodies and
 * multipart attachments, and check that invalid input is rejected before anything is sent.
 */
package cern.accsoft.commons.util.mail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MailSenderFactoryTest {

    private GreenMail greenMail;
    private MailSender sender;

    @BeforeEach
    void startSmtpServer() {
        // dynamicPort picks a free port, read back from the running server when configuring the
        // factory.
        greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        greenMail.start();
        MailSenderFactory factory = MailSenderFactory.newInstance();
        factory.setSmtpHost("127.0.0.1");
        factory.setSmtpPort(greenMail.getSmtp().getPort());
        // Every message from this sender carries this From address.
        sender = factory.newMailSender("robot@example.org");
    }

    @AfterEach
    void stopSmtpServer() {
        greenMail.stop();
    }

    @Test
    void sendsPlainTextToToAndCc() throws Exception {
        // Arguments: To array, Cc array, a null third array, subject and body.
        sender.send(new String[] { "to@example.org" }, new String[] { "cc@example.org" }, null, "Status", "all good");

        MimeMessage[] received = greenMail.getReceivedMessages();
        // GreenMail keeps one copy per recipient, so one To and one Cc give two messages.
        assertEquals(2, received.length);
        MimeMessage message = received[0];
        assertEquals("Status", message.getSubject());
        // Trimmed because the transport may add a trailing line break to the body.
        assertEquals("all good", ((String) message.getContent()).trim());
        assertTrue(message.isMimeType("text/plain"));
        assertArrayEquals(new Address[] { new InternetAddress("robot@example.org") }, message.getFrom());
        assertArrayEquals(new Address[] { new InternetAddress("to@example.org") },
                message.getRecipients(Message.RecipientType.TO));
        assertArrayEquals(new Address[] { new InternetAddress("cc@example.org") },
                message.getRecipients(Message.RecipientType.CC));
    }

    @Test
    void sendsHtmlBodyAndAttachments(@TempDir Path dir) throws Exception {
        File first = Files.writeString(dir.resolve("first.txt"), "one").toFile();
        File second = Files.writeString(dir.resolve("second.txt"), "two").toFile();

        // The three-argument form; the test expects this HTML body to arrive as text/html with its
        // non-ASCII characters intact.
        sender.send(new String[] { "to@example.org" }, "Page", "<html><b>caf\u00e9</b></html>");
        // A null subject, HTML body and two files: the message becomes multipart with the body
        // first and one part per file in array order.
        sender.send(new String[] { "to@example.org" }, null, null, null, "<html>report \u00b5s</html>",
                new File[] { first, second });

        MimeMessage[] received = greenMail.getReceivedMessages();
        assertTrue(received[0].isMimeType("text/html"), received[0].getContentType());
        assertEquals("<html><b>caf\u00e9</b></html>", received[0].getContent());
        Multipart multipart = (Multipart) received[1].getContent();
        // Three parts: one body plus two attachments.
        assertEquals(3, multipart.getCount());
        assertTrue(multipart.getBodyPart(0).isMimeType("text/html"));
        assertEquals("<html>report \u00b5s</html>", multipart.getBodyPart(0).getContent());
        for (int i = 1; i < 3; i++) {
            Part attachment = multipart.getBodyPart(i);
            assertEquals(i == 1 ? "first.txt" : "second.txt", attachment.getFileName());
            assertEquals(i == 1 ? "one" : "two", attachment.getContent());
        }
    }

    @Test
    void rejectsMissingRecipientsBadAddressesAndMissingFiles() {
        // An empty To array is rejected.
        assertThrows(IllegalArgumentException.class, () -> sender.send(new String[0], null, null, "s", "b"));
        IllegalArgumentException bad = assertThrows(IllegalArgumentException.class,
                () -> sender.send(new String[] { "to@example.org" }, new String[] { "not an address" }, null, "s",
                        "b"));
        // The error names the field whose address is invalid, here 'Cc'.
        assertTrue(bad.getMessage().contains("'Cc'"), bad.getMessage());
        assertThrows(IllegalArgumentException.class, () -> sender.send(new String[] { "to@example.org" }, null, null,
                "s", "b", new File[] { new File("no-such-file.txt") }));
        // A factory with nothing configured refuses to build a sender without arguments.
        assertThrows(IllegalArgumentException.class, () -> MailSenderFactory.newInstance().newMailSender());
        // None of the rejected calls reached the server.
        assertEquals(0, greenMail.getReceivedMessages().length);
    }
}
