/*
 * Sends one mail over SMTP through JavaMail on an SSL socket. Callers set the subject, body,
 * sender and recipients through the setters and then call sendEmail, which checks them, opens a
 * session that authenticates with the stored username and password, builds a MIME message and
 * hands it to Transport. The host and port come from the system properties droidmaster.smtp.host
 * and droidmaster.smtp.port when those are set. Every constructor call also registers content
 * handlers in the process-wide default CommandMap.
 */
package com.calmevio.droidmaster.applock.vivek.applock;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/*
 * Sends a plain text mail over SMTP using SSL.
 */
public class MailSender extends Authenticator {
	/**
	 * Both start empty, and sendEmail refuses to send while either is still empty.
	 */
	private String body = "", subject = ""; /* Strings for body and subject */
	private String toAddress;
	private String[] toAddresses;
	/**
	 * debug adds mail.debug to the session properties, and auth adds mail.smtp.auth, which makes
	 * the session ask the authenticator for credentials.
	 */
	private boolean debug = true, auth = true; /*
										 * Debugging flag and auth flag
										 * (self-explanatory)
										 */
	
	private String smtpHostKey = "mail.smtp.host";
	private String smtpPortKey = "mail.smtp.port";
	// SMTP server: set with the system properties droidmaster.smtp.host and droidmaster.smtp.port
	private String sslPort = System.getProperty("droidmaster.smtp.port", "465");
	private String authPropertyKey = "mail.smtp.auth";
	private String debugPropertyKey = "mail.debug";

	private String senderAddress ="sender@mail.example";
	private String smtpHost = System.getProperty("droidmaster.smtp.host", "smtp.gmail.com");
	
	private Multipart multipart;
	private String username;
	private String password;
	private String port;

	/* Constructor which will set multiparts to the variable */
	public MailSender() {
		
		multipart = new MimeMultipart();
		username = "sender@mail.example";
		password = "YOUR_PASSWORD";
		port = "587";

		// Register the content handlers for the supported mail types
		MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
		mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
		mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
		mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
		mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
		mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
		CommandMap.setDefaultCommandMap(mc);
	}

	/*
	 * Constructor which will set username and password parameters to class
	 * username and password
	 */
	public MailSender(String username, String password) {
		// this() runs first so the handlers and defaults are set, and then the given credentials
		// replace the default ones.
		this();
		this.username = username;
		this.password = password;

	}

	/* Function to build the SMTP session properties */
	private Properties buildSessionProperties() {

		Properties props = new Properties();
		props.put(smtpHostKey, this.smtpHost);
		props.put(smtpPortKey, this.sslPort);
		// With the SSL socket factory bound to the same port, the connection is SSL from its first
		// byte rather than upgraded after a plain start.
		props.put("mail.smtp.socketFactory.port", sslPort);
		props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
		props.put("mail.smtp.ssl.protocols", "TLSv1.2"); // JavaMail 1.4 would offer TLSv1 only, which servers refuse
		if (debug)
			props.put(debugPropertyKey, "true");
		if (auth)
			props.put(authPropertyKey, "true");
		
		return props;
	}
	
	
	
	// Authentication data of this authenticator
	@Override
	public PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(username, password);
	}

	/* Final method which does the work of sending mail */
	public boolean sendEmail() throws Exception {
		
		Session session;
		Properties props = this.buildSessionProperties();
		// Nothing is sent, and false is returned, when a credential, the sender, the subject or
		// the body is empty, or when toAddress is null and toAddresses is null or empty.
		if (username.equals("") || password.equals("")
				|| (toAddress == null && (toAddresses == null || toAddresses.length <= 0))
				|| senderAddress.equals("")
				|| subject.equals("")
				|| body.equals("")) {
			Log.e("mas", "Email was  not send");
			return false;
		}else {
			// Each call gets its own session built from fresh properties; its authenticator
			// returns the username and password as they are at this moment.
			session = Session.getInstance(props,
		    		  
		   		   new Authenticator(){
					@Override
					protected PasswordAuthentication getPasswordAuthentication(){
								return new PasswordAuthentication(username, password);
								}
		   		   });
			
			
		}     
			

		// Create the message part
		javax.activation.DataHandler messageBodyPart = new javax.activation.DataHandler(
				new ByteArrayDataSource(body.getBytes(), "text/plain"));

		MimeBodyPart bodyPart = new MimeBodyPart();
		bodyPart.setText(this.body);
		// A new multipart is made on every send, so body parts from earlier calls never build up
		// on this instance.
		multipart = new MimeMultipart(); // each mail has only its own body
		multipart.addBodyPart(bodyPart);
		javax.mail.internet.MimeMessage message = new javax.mail.internet.MimeMessage(session);
		message.setFrom(new InternetAddress(senderAddress));
		message.setDataHandler(messageBodyPart);
		
		// When both are set, toAddress wins and toAddresses is ignored.
		if (toAddress != null)
			message.setRecipient(Message.RecipientType.TO, new InternetAddress(toAddress));
		else
			for (String to : toAddresses)
				message.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
		message.setSubject(subject);
		message.setSentDate(new Date());
		// The content set last is the multipart holding the single text body part.
		message.setContent(multipart);
		
		// A messaging failure comes back as an unchecked RuntimeException, so true is returned
		// only after Transport.send has completed.
		try {
			Transport.send(message);
		} catch (javax.mail.MessagingException je) {
			throw new RuntimeException(je);
		}
		Log.e("mas", "Email was  send");
		return true;
	}

	public void setBody(String eMailText) {
		this.body = eMailText;
	}

	public void setSenderAddress(String mailId) {
		this.senderAddress = mailId;
	}

	public void setSubject(String subjectoftheMail) {
		this.subject = subjectoftheMail;
	}

	public void setToAddress(String toAddress) {
		this.toAddress = toAddress;

	}

	public void setToAddresses(String[] toAddresses) {
		this.toAddresses = toAddresses;
	}

	/**
	 * Read-only DataSource over a byte array; a null type is reported as application/octet-stream.
	 */
	public class ByteArrayDataSource implements javax.activation.DataSource {

       private byte[] data;
       private String type;

       public ByteArrayDataSource(byte[] data, String type) {
           super();
           this.data = data;
           this.type = type;
       }

       // Content type of the data, binary when none was given
       @Override
       public String getContentType() {
           if (type == null)
               return "application/octet-stream";
           else
               return type;
       }

       // Stream over the data
       @Override
       public InputStream getInputStream() throws IOException {
           // Each call gives a new stream over the same array, so the data can be read more than
           // once.
           return new ByteArrayInputStream(data);
       }

       // Name of this data source
       @Override
       public String getName() {
           return "ByteArrayDataSource";
       }

       // The data is read only
       @Override
       public OutputStream getOutputStream() throws IOException {
           // Always throws, since writing to this source is not supported.
           throw new IOException("Not Supported");
       }
   }
}
