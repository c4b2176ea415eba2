// Stands in for the IAIK base library (iaik-jce), class iaik.utils.SmtpMailer; written from its callers in this project.
package iaik.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends a plain mail over SMTP: header lines (From, To, Cc, Subject and any additional fields), then
 * the text. JavaMail does the SMTP exchange.
 */
public class SmtpMailer {

  private final String server;
  private String from;
  private final List<String[]> to = new ArrayList<>();
  private final List<String[]> cc = new ArrayList<>();
  private final List<String[]> bcc = new ArrayList<>();
  private final List<String> additionalFields = new ArrayList<>();
  private String subject;
  private String text = "";

  public SmtpMailer(String server) {
    this.server = server;
  }

  public void setFrom(String name, String address) {
    from = format(name, address);
  }

  public void addTo(String name, String address) {
    to.add(new String[] {name, address});
  }

  public void addCc(String name, String address) {
    cc.add(new String[] {name, address});
  }

  public void addBcc(String name, String address) {
    bcc.add(new String[] {name, address});
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public void setText(String text) {
    this.text = text;
  }

  /** Adds a header line (or a continuation line starting with white space). */
  public void addAdditionalField(String field) {
    additionalFields.add(field);
  }

  private static String format(String name, String address) {
    return name == null || name.isEmpty() ? address : "\"" + name.replace("\"", "'") + "\" <" + address + ">";
  }

  private static String join(List<String[]> l) {
    StringBuilder sb = new StringBuilder();
    for (String[] a : l) {
      sb.append(sb.length() == 0 ? "" : ", ").append(format(a[0], a[1]));
    }
    return sb.toString();
  }

  /** Writes the text of the mail. */
  protected void writeBody(PrintWriter out) {
    out.println();
    out.print(text);
    out.flush();
  }

  /** The whole message as sent: header lines, an empty line, the text. */
  protected byte[] buildMessage() {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    PrintWriter pw = new PrintWriter(new java.io.OutputStreamWriter(b, StandardCharsets.ISO_8859_1));
    if (from != null) {
      pw.print("From: " + from + "\r\n");
    }
    if (!to.isEmpty()) {
      pw.print("To: " + join(to) + "\r\n");
    }
    if (!cc.isEmpty()) {
      pw.print("Cc: " + join(cc) + "\r\n");
    }
    if (subject != null) {
      pw.print("Subject: " + subject + "\r\n");
    }
    for (String f : additionalFields) {
      pw.print(f + "\r\n");
    }
    pw.print("\r\n");
    pw.print(text);
    pw.flush();
    return b.toByteArray();
  }

  /** Sends the mail to all recipients (To, Cc and Bcc). */
  public boolean sendMail() throws SmtpException {
    if (from == null || (to.isEmpty() && cc.isEmpty() && bcc.isEmpty())) {
      throw new SmtpException("Sender and at least one recipient are needed");
    }
    Properties p = new Properties();
    p.put("mail.smtp.host", server);
    Session session = Session.getInstance(p);
    try {
      MimeMessage msg = new MimeMessage(session, new ByteArrayInputStream(buildMessage()));
      List<Address> rcpt = new ArrayList<>();
      for (List<String[]> l : List.of(to, cc, bcc)) {
        for (String[] a : l) {
          rcpt.add(new InternetAddress(a[1]));
        }
      }
      Transport.send(msg, rcpt.toArray(new Address[0]));
      return true;
    } catch (MessagingException e) {
      throw new SmtpException("Cannot send mail: " + e.getMessage());
    }
  }
}
