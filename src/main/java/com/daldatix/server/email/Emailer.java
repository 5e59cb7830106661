/*
 * Sends one email through the SMTP server described by an SmtpChannel. The public sendEmail picks
 * an encryption setting from the channel. The private overload then turns the channel's host,
 * port, encryption and credentials into JavaMail session properties, builds a BCC-only message,
 * connects and sends. Session debug output is fed line by line into the debug log with the
 * password text masked, and failures while building or sending are rethrown as RuntimeException
 * with a readable message.
 */
package com.daldatix.server.email;

import com.daldatix.server.channels.smtp.SmtpChannel;
import com.daldatix.server.sensor.models.integration.networkinfo.SmtpEncryptionSetting;
import com.daldatix.server.utils.ScalaUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Vector;

import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Emailer {
    private static final Logger logger = LoggerFactory.getLogger(Emailer.class);

    private final SmtpChannel smtpChannel;

    public Emailer(SmtpChannel channel) {
        this.smtpChannel = channel;
    }

    public void sendEmail(String subject, String textBody, String htmlBody, String... recipientEmails) {
        SmtpEncryptionSetting encryptionInUse = SmtpEncryptionSetting.NONE;
        if (smtpChannel.useEncryption()) {
            // Encryption applies only when the channel enables it and also names a type; an
            // enabled channel with no type falls back to NONE.
            encryptionInUse = smtpChannel.encryptionType().isDefined() ? SmtpEncryptionSetting.getEnumValue(SmtpEncryptionSetting.class, smtpChannel.encryptionType().get()) : SmtpEncryptionSetting.NONE;
        }
        sendEmail(subject, textBody, htmlBody, encryptionInUse, recipientEmails);
    }

    private void sendEmail(String subject, 
                           String textBody, 
                           String htmlBody, 
                           SmtpEncryptionSetting encryptionInUse, 
                           String... recipientEmails) {
        Properties mailProps = new Properties();
        // Calling get() on these Scala Options throws when the channel has no host or port, so
        // both must be set.
        mailProps.put("mail.smtp.host", smtpChannel.hostAddress().get());
        String port = smtpChannel.port().get();
        mailProps.put("mail.smtp.port", port);

        // TLS starts plain and upgrades with STARTTLS; marking it required makes the send fail
        // instead of going out unencrypted when the server does not offer it.
        if (Objects.equals(encryptionInUse, SmtpEncryptionSetting.TLS)) {
            mailProps.put("mail.smtp.starttls.enable", "true");
            mailProps.put("mail.smtp.starttls.required", "true");
        }
        else if (Objects.equals(encryptionInUse, SmtpEncryptionSetting.SSL)) {
            // SSL instead opens the socket encrypted from the start on the same port, with
            // fallback to a plain socket turned off.
            mailProps.put("mail.smtp.socketFactory.port", port);
            mailProps.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            mailProps.put("mail.smtp.socketFactory.fallback", "false");
        }

        // A missing username or password becomes an empty string, so the properties and the
        // authenticator below never receive null.
        String username = "";
        Optional<String> usernameOptional = ScalaUtils.scalaOptionToJava(smtpChannel.username());
        if (usernameOptional.isPresent()) {
        	username = usernameOptional.get();
        }
        
        Optional<String> passwordOptional = ScalaUtils.scalaOptionToJava(smtpChannel.password());
        String password = "";
        if (passwordOptional.isPresent()) {
        	password = passwordOptional.get();
        }
        
        if (smtpChannel.useAuthentication()) {
        	mailProps.put("mail.smtp.auth", "true");
            mailProps.put("mail.smtp.user", username);
            mailProps.put("mail.smtp.password", password);
        }
        
        Session session = null;
        
        // Effectively final copies are needed so the anonymous Authenticator can capture them.
        final String finalPassword = password;
        final String finalUsername = username;
        if (smtpChannel.useAuthentication()) {
            session = Session.getInstance(mailProps,
              new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(finalUsername, finalPassword);
                }
              });
        }
        else {
            session = Session.getInstance(mailProps);
        }

        // Debug bytes are buffered until a newline, so each log entry holds one whole protocol
        // line and the password mask is applied to complete lines.
        session.setDebugOut(new PrintStream(new OutputStream() {
        	StringBuilder sb = new StringBuilder();
        	
			@Override
			public void write(int b) throws IOException {
				sb.append((char)b);
				
				if (((char)b) == '\n') {
					String debugString = sb.toString();
					
					// An empty password is skipped because replacing an empty string would insert
					// the mask between every character.
					if (passwordOptional.isPresent() && StringUtils.isNotEmpty(passwordOptional.get())) {
						debugString = debugString.replace(passwordOptional.get(), "PASSWORD_HIDDEN");
					}
					
					logger.debug("SMTP Email Sending Debug: " + debugString);
					
					sb = new StringBuilder();
				}
			}
		}));
        
        // Debug must be switched on, or the stream above receives nothing.
        session.setDebug(true);

        Message message = new MimeMessage(session);
        try {
            message.setFrom(new InternetAddress(smtpChannel.fromAddress().get()));
            
            
            Vector<InternetAddress> addressesToSendTo = new Vector<>();
            for (String toAddress : recipientEmails) {
            	// One recipient string may hold several comma-separated addresses, so "a@x, b@y"
            	// adds two entries; a malformed address throws and is wrapped below.
            	for (InternetAddress toAddressParsed : InternetAddress.parse(toAddress)) {
            		addressesToSendTo.add(toAddressParsed);
            	}
            }
            
            
            // Every recipient goes in BCC, so no recipient sees the others.
            message.setRecipients(Message.RecipientType.BCC, addressesToSendTo.toArray(new InternetAddress[addressesToSendTo.size()]));
            message.setSubject(subject);
            Multipart messageMultipart = new MimeMultipart();
            message.setContent(messageMultipart);

            MimeBodyPart messageBodyPart = new MimeBodyPart();
            messageMultipart.addBodyPart(messageBodyPart);

            if (null != textBody) {
                messageBodyPart.setText(textBody);
            }

            // Both bodies go into the same part, so when text and HTML are both given, setContent
            // replaces the text and only the HTML is sent.
            if (null != htmlBody) {
                messageBodyPart.setContent(htmlBody, "text/html");
            }
        }
        catch (Exception ex) {
            // Any failure while building the message, including a bad address, is wrapped before a
            // connection is tried.
            throw new RuntimeException("Failed to construct email message.", ex);
        }

        Transport transport = null;
        try {
            transport = session.getTransport("smtp");
            
            message.saveChanges();
            
            if (smtpChannel.useAuthentication()) {
            	logger.debug("Sending email with authentication");
            	
                // Unlike the properties above, this reads the username with get(), so sending with
                // authentication needs a username set on the channel.
                transport.connect(smtpChannel.hostAddress().get(), Integer.parseInt(smtpChannel.port().get()), smtpChannel.username().get(), password);
            }
            else {
                logger.debug("Sending email without authentication");
                
            	// Without credentials, connect() takes the host and port from the session
            	// properties.
            	transport.connect();
            }
            
            transport.sendMessage(message, message.getAllRecipients());
            
            logger.debug("Email sent.");
        }
        catch (AuthenticationFailedException ex) {
            // The cause is not attached, so only this message reaches the caller.
            throw new RuntimeException("Failed to authenticate to SMTP server, please check the username and password in use.");
        }
        catch (MessagingException ex) {
            // A ConnectException chained as the next exception means the socket could not be
            // opened, so it is reported as a settings problem.
            if (null != ex.getNextException() && ex.getNextException() instanceof ConnectException) {
                throw new RuntimeException("Failed to connect to the server, please check your settings.", ex);
            }
            else {
                throw new RuntimeException("Failed to send email message: " + ex.getMessage(), ex);
            }
        }
        finally {
            // The transport stays null if getTransport failed; a failed close is only logged so it
            // does not replace the send outcome or exception.
            if (null != transport) {
                try {
                    transport.close();
                }
                catch (MessagingException ex) {
                    logger.debug("Failed to close SMTP transport: " + ex.getMessage());
                }
            }
        }
    }
}
