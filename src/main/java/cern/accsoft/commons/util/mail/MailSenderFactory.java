package cern.accsoft.commons.util.mail;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * A bean-style factory that creates {@link MailSender} instances. Uses JavaMail API.
 * 
 * Warning: if the smtp host requires authentication, please set the UserName and the Password properties.
 *
 */
@Deprecated
public final class MailSenderFactory {

    private String smtpHost = "smtp.mailhost.example";
    private int smtpPort = 25;
    private String userName;
    private String password;
    private String from;
    private boolean TLSConnection;

    /**
     * Instantiates a new mail sender factory.
     *
     * @return the mail sender factory
     */
    public static MailSenderFactory newInstance() {
        return new MailSenderFactory();
    }

    /**
     * Returns a new MailSender instance using values from this factory bean.
     * 
     * @return the mail sender
     */
    public MailSender newMailSender() {
        // Both required values are checked only here, when a sender is created, not in the
        // setters. A null 'from' is reported before a null host.
        if (this.from == null) {
            throw new IllegalArgumentException("'from' property must be specified");
        }
        if (this.smtpHost == null) {
            throw new IllegalArgumentException("'smtp' property must be specified");
        }
        // The sender gets the factory's current values. Changing the factory through its setters
        // afterwards does not affect senders already created.
        return new MailSenderImpl(this.smtpHost, this.smtpPort, this.from, this.userName, this.password,
                this.TLSConnection);
    }

    /**
     * Creates new instance of mail sender with specified sender name.
     *
     * @param from sender of message
     * @return newly created mail sender
     */
    public MailSender newMailSender(String from) {
        // This overwrites the factory's 'from' property, so later no-argument calls reuse it. A
        // null argument fails in newMailSender().
        this.from = from;
        return newMailSender();
    }

    public final String getSmtpHost() {
        return this.smtpHost;
    }

    public final void setSmtpHost(String smtp) {
        this.smtpHost = smtp;
    }

    public final int getSmtpPort() {
        return smtpPort;
    }

    public final void setSmtpPort(int smtpPort) {
        this.smtpPort = smtpPort;
    }

    public final String getUserName() {
        return this.userName;
    }

    public final void setUserName(String userName) {
        this.userName = userName;
    }

    public final void setPassword(String password) {
        this.password = password;
    }

    public final String getFrom() {
        return this.from;
    }

    public final void setFrom(String from) {
        this.from = from;
    }

    public final boolean isTLSConnection() {
        return this.TLSConnection;
    }

    public final void setTLSConnection(boolean useTLSConnection) {
        this.TLSConnection = useTLSConnection;
    }

    /**
     * Internal implementation of {@link MailSender}. 
     *
     */
    private static class MailSenderImpl implements MailSender {
        private String smtpHost;
        private int smtpPort;
        private String from;
        private String user;
        private String password;
        private boolean startTLS;

        /**
         * Instantiates a new mail sender impl.
         *
         * @param smtp the smtp
         * @param port the port
         * @param from the from
         * @param user the user
         * @param password the password
         * @param startTLS the start tls
         */
        MailSenderImpl(String smtp, int port, String from, String user, String password, boolean startTLS) {
            this.smtpHost = smtp;
            this.smtpPort = port;
            this.from = from;
            this.user = user;
            this.password = password;
            this.startTLS = startTLS;
        }

        @Override
        public void send(String[] to, String subject, String body) {
            this.send(to, null, null, subject, body, null);
        }

        @Override
        public void send(String[] to, String[] cc, String[] bcc, String subject, String body) {
            this.send(to, cc, bcc, subject, body, null);
        }

        @Override
        public void send(String[] to, String[] cc, String[] bcc, String subject, String body, File[] attachments) {
            // Null subject and body are sent as empty strings.
            if (body == null) {
                body = "";
            }
            if (subject == null) {
                subject = "";
            }
            try {
                Session session = createSession();
                Message msg = new MimeMessage(session);

                // With no argument, setFrom() takes the sender from the session's "mail.from"
                // property, which createSession() sets from 'from'.
                msg.setFrom();
                setRecipients(msg, to, cc, bcc);
                setContent(msg, subject, body, attachments);

                Transport.send(msg);
            } catch (MessagingException me) {
                // Every MessagingException, connection failures included, is rethrown as
                // IllegalArgumentException. The text uses the underlying cause's message when
                // there is one.
                throw new IllegalArgumentException("Sending email failed! " + (me.getCause() == null ? me
                    .getLocalizedMessage() : me.getCause().getLocalizedMessage()), me);
            }
        }

        /**
         * Creates the session. 
         *
         * @return the session
         */
        private Session createSession() {
            // A new session is built for every send from the sender's stored settings.
            Properties props = new Properties();
            props.put("mail.smtp.host", smtpHost);
            // Properties values are read as strings, so the port is converted, e.g. 25 becomes
            // "25".
            props.put("mail.smtp.port", "" + smtpPort);
            props.put("mail.from", from);
            // Authentication is enabled only when both user and password are non-null. If only one
            // is set, the mail is sent without authentication.
            boolean auth = user != null && password != null;
            if (auth) {
                props.put("mail.smtp.auth", "true");
            }
            if (this.startTLS) {
                props.put("mail.smtp.starttls.enable", "true");
            }

            return (auth ? Session.getInstance(props, new SMTPAuthenticator()) : Session.getInstance(props));
        }

        /**
         * Sets the content.
         *
         * @param msg the msg
         * @param subject the subject
         * @param body the body
         * @param attachments the attachments
         * @throws MessagingException the messaging exception
         */
        private void setContent(Message msg, String subject, String body, File[] attachments)
                throws MessagingException {
            msg.setSubject(subject);
            msg.setSentDate(new Date());

            // A null or empty attachments array gives a single-part message. Otherwise the body is
            // the first part, followed by one part per file in array order.
            if (attachments == null || attachments.length == 0) {
                msg.setContent(body, getContentType(body));
            } else {
                Multipart multipart = new MimeMultipart();

                MimeBodyPart bodyPart = new MimeBodyPart();
                bodyPart.setContent(body, getContentType(body));
                multipart.addBodyPart(bodyPart);

                for (File file : attachments) {
                    MimeBodyPart att = new MimeBodyPart();
                    try {
                        att.attachFile(file);
                    } catch (IOException ioe) {
                        // One failed attachment aborts the whole send before anything is
                        // transmitted.
                        throw new IllegalArgumentException("Could not attach file '" + file + "'", ioe);
                    }
                    multipart.addBodyPart(att);
                }

                msg.setContent(multipart);
            }
        }

        /**
         * Gets the content type.
         *
         * @param body the body
         * @return the content type
         */
        private String getContentType(String body) {
            // Only a body starting with lowercase "<html" after trimming counts as HTML. "<HTML>"
            // or "<!DOCTYPE html>" give text/plain.
            if (body != null && body.trim().startsWith("<html")) {
                return "text/html; charset=UTF-8";
            } else {
                return "text/plain; charset=UTF-8";
            }
        }

        /**
         * Sets the recipients.
         *
         * @param msg the msg
         * @param to the to
         * @param cc the cc
         * @param bcc the bcc
         * @throws MessagingException the messaging exception
         */
        private void setRecipients(Message msg, String[] to, String[] cc, String[] bcc) throws MessagingException {
            InternetAddress[] toAddr = createInternetAdresses(to, "To");
            InternetAddress[] ccAddr = createInternetAdresses(cc, "Cc");
            InternetAddress[] bccAddr = createInternetAdresses(bcc, "Bcc");
            // Empty arrays count as absent. This exception is not a MessagingException, so send()
            // passes it through unwrapped and nothing is sent.
            if (toAddr == null && ccAddr == null && bccAddr == null) {
                throw new IllegalArgumentException(
                    "At least one of recipients fields (to, cc, bcc) must be specified");
            }
            if (toAddr != null) {
                msg.setRecipients(Message.RecipientType.TO, toAddr);
            }
            if (ccAddr != null) {
                msg.setRecipients(Message.RecipientType.CC, ccAddr);
            }
            if (bccAddr != null) {
                msg.setRecipients(Message.RecipientType.BCC, bccAddr);
            }
        }

        /**
         * Creates the internet adresses.
         *
         * @param addresses the addresses
         * @param field the field
         * @return the internet address[]
         */
        private InternetAddress[] createInternetAdresses(String[] addresses, String field) {
            // Null is returned instead of an empty array so setRecipients() can tell that the
            // field is absent.
            if (addresses == null || addresses.length == 0) {
                return null;
            }
            InternetAddress[] rec = new InternetAddress[addresses.length];
            for (int i = 0; i < rec.length; i++) {
                rec[i] = createInternetAddress(addresses[i], field);
            }
            return rec;
        }

        /**
         * Creates the internet address.
         *
         * @param address the address
         * @param field the field
         * @return the internet address
         */
        private InternetAddress createInternetAddress(String address, String field) {
            try {
                return new InternetAddress(address);
            } catch (AddressException e) {
                // The field name shows which list held the bad address, e.g. "Incorrect 'Cc'
                // address: 'x'".
                throw new IllegalArgumentException("Incorrect '" + field + "' address: '" + address + "'", e);
            }
        }

        /**
         * Custom {@link javax.mail.Authenticator} used by {@link cern.accsoft.commons.util.mail.MailSenderFactory.MailSenderImpl} 
         * to provide authentication for SMTP servers.
         *
         */
        private class SMTPAuthenticator extends Authenticator {
            @Override
            public PasswordAuthentication getPasswordAuthentication() {
                // The credentials are read from the enclosing sender when the session asks for
                // them.
                return new PasswordAuthentication(MailSenderImpl.this.user, MailSenderImpl.this.password);
            }
        }
    }
}
