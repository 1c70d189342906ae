package cern.accsoft.commons.util.mail;

import java.io.File;

/**
 * This {@link MailSender} class is used to send emails to the provided recipients. This class is OK for simple messages
 * sent to multiple recipients; complex E-Mail messages should be built with some more specific library
 */
@Deprecated
public interface MailSender {

  /**
   * Sends a plain text email to all the <tt>to</tt> specified recipients.
   */
  void send(String[] to, String subject, String content);

  /**
   * Sends a plain text email to the specified recipients.
   */
  void send(String[] to, String[] cc, String[] bcc, String subject, String content);

  /**
   * Sends a plain text email to the specified recipients with attachments. If there are no attachments a simple
   * message is sent, otherwise a multi-part message is built.
   */
  void send(String[] to, String[] cc, String[] bcc, String subject, String content, File[] attachments);

}
