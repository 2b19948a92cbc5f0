package com.calmevio.droidmaster.applock.vivek.applock;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

import javax.a.h;
import javax.b.b.f;
import javax.b.b.j;
import javax.b.b.l;
import javax.b.c_2;
import javax.b.i;
import javax.b.k;
import javax.b.n;
import javax.b.r;
import javax.b.t;

/*
 * Sends a plain text mail over SMTP using SSL.
 */
public class MailSender extends c_2 {
	private String body = "", subject = ""; /* Strings for body and subject */
	private String toAddress;
	private String[] toAddresses;
	private boolean debug = true, auth = true; /*
										 * Debugging flag and auth flag
										 * (self-explanatory)
										 */
	
	private String smtpHostKey = "mail.smtp.host";
	private String smtpPortKey = "mail.smtp.port";
	private String sslPort = "465";
	private String authPropertyKey = "mail.smtp.auth";
	private String debugPropertyKey = "mail.debug";

	private String senderAddress ="sender@mail.example";
	private String smtpHost = "smtp.gmail.com";
	
	private k multipart;
	private String username;
	private String password;
	private String port;

	/* Constructor which will set multiparts to the variable */
	public MailSender() {
		
		multipart = new l();
		username = "sender@mail.example";
		password = "YOUR_PASSWORD";
		port = "587";

		// Register the content handlers for the supported mail types
		h mc = (h) javax.a.a_2.a();
		mc.b("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
		mc.b("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
		mc.b("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
		mc.b("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
		mc.b("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
		javax.a.a_2.a(mc);
	}

	/*
	 * Constructor which will set username and password parameters to class
	 * username and password
	 */
	public MailSender(String username, String password) {
		this();
		this.username = username;
		this.password = password;

	}

	/* Function to build the SMTP session properties */
	private Properties buildSessionProperties() {

		Properties props = new Properties();
		props.put(smtpHostKey, this.smtpHost);
		props.put(smtpPortKey, this.sslPort);
		props.put("mail.smtp.socketFactory.port", sslPort);
		props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
		if (debug)
			props.put(debugPropertyKey, "true");
		if (auth)
			props.put(authPropertyKey, "true");
		
		return props;
	}
	
	
	
	// Authentication data of this authenticator
	@Override
	public n a() {
		return new n(username, username);
	}

	/* Final method which does the work of sending mail */
	public boolean sendEmail() throws Exception {
		
		r session;
		Properties props = this.buildSessionProperties();
		if (username.equals("") || password.equals("")
				|| toAddresses.length <= 0
				|| senderAddress.equals("")
				|| subject.equals("")
				|| body.equals("")) {
			Log.e("mas", "Email was  not send");
			return false;
		}else {
			session = r.a(props,
		    		  
		   		   new c_2(){
					@Override
					protected n a(){
								return new n("sender@mail.example", "YOUR_PASSWORD");
								}
		   		   });
			
			
		}     
			

		// Create the message part
		javax.a.d messageBodyPart = new javax.a.d(
				new ByteArrayDataSource(body.getBytes(), "text/plain"));

		j bodyPart = new j();
		bodyPart.c(this.body);
		multipart.a(bodyPart);
		javax.b.b.k message = new javax.b.b.k(session);
		message.a(new f("sender@mail.example"));
		message.a(messageBodyPart);
		
		message.a(i.a_2.a, new f(toAddress));
		message.c(subject);
		message.a(new Date());
		message.a(multipart);
		
		try {
			t.a(message);
		} catch (javax.b.j je) {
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

	public void setToAddress(String toab) {
		this.toAddress = toab;

	}

	public void setToAddresses(String[] toa) {
		this.toAddresses = toa;
	}

	public class ByteArrayDataSource implements javax.a.f {

       private byte[] data;
       private String type;

       public ByteArrayDataSource(byte[] data, String type) {
           super();
           this.data = data;
           this.type = type;
       }

       // Content type of the data, binary when none was given
       @Override
       public String a() {
           if (type == null)
               return "application/octet-stream";
           else
               return type;
       }

       // Stream over the data
       @Override
       public InputStream b() throws IOException {
           return new ByteArrayInputStream(data);
       }

       // Name of this data source
       @Override
       public String c() {
           return "ByteArrayDataSource";
       }
   }
}
