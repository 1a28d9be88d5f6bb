/*
 * Sends a plain-text mail through JavaMail with SMTP authentication. initSession builds the
 * session from the MailConfig host and port, falling back to a host assembled in code, and must
 * run before send. The setters fill the subject, body and recipients, and reset clears them
 * between messages. send never throws: it returns "_OK_" on success or the exception text on
 * failure.
 */
package com.valbetro.display.web;

import com.valbetro.qo.util.MySplit;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

public class MailSender {
	static Logger logger = Logger.getLogger(MailSender.class.getName());
	private String subject = "";
	private String body = "";
	private String recipients = "";
	private String bccFlag = "";
	private String domainPrefix = "x";
	private String hostDigit = "5";
	private String hostZero = "0";
	private String fromAddress = "";
	Properties properties = new Properties();
	/**
	 * Created by initSession and reused by every send.
	 */
	Session session = null;

	public MailSender() {

	}

	public void initSession() {
		String mailHost = "mail.i" + domainPrefix + hostDigit + hostZero
				+ hostZero + hostZero + "." + "example";
		// An empty MailConfig.host selects the host assembled above; an empty port leaves
		// mail.smtp.port unset.
		properties.put("mail.smtp.host", MailConfig.host.length() != 0 ? MailConfig.host : mailHost);
		if (MailConfig.port.length() != 0)
			properties.put("mail.smtp.port", MailConfig.port);
		properties.put("mail.debug", "false");
		properties.put("mail.smtp.auth", "true");

		MailConfig.needAuth = true;
		if (MailConfig.needAuth) {
			MailAuthenticator auth = null;
			String loginName = "mailer@i" + domainPrefix + hostDigit + hostZero
					+ hostZero + hostZero + "." + "example";
			auth = new MailAuthenticator(loginName, "CHANGE_ME");

			session = Session.getInstance(properties, auth);
		} else
			session = Session.getInstance(properties);
		session.setDebug(false);
	}

	public void reset() {
		subject = "";
		body = "";
		fromAddress = "";
		recipients = "";
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public void setRecipients(String recipients) {
		this.recipients = recipients;
	}

	public void setBccFlag(String flag) {
		this.bccFlag = flag;
	}

	public String send() {
		try {
			// Construct the message

			MimeMessage msg = new MimeMessage(session);
			fromAddress = "mailer@i" + domainPrefix + hostDigit + hostZero
					+ hostZero + hostZero + "." + "example";
			if (fromAddress.trim().length() != 0)
				msg.setFrom(new InternetAddress(fromAddress));
			else
				msg.setFrom(new InternetAddress(
						MailConfig.defaultFrom));
			// recipients are separated by semicolons
			String stemp[] = MySplit.splitSColon(recipients);
			for (int i = 0; i < stemp.length; i++) {
				// An address that fails to parse throws, and send returns that error without
				// sending anything.
				InternetAddress address = new InternetAddress(stemp[i]);
				// A bccFlag of exactly "1" puts every recipient in BCC; null or any other value
				// puts them all in TO.
				if (bccFlag != null && bccFlag.equals("1")) {
					msg.addRecipient(Message.RecipientType.BCC, address);
				} else
					msg.addRecipient(Message.RecipientType.TO, address);
			}
			msg.setSubject(subject);
			msg.setSentDate(new Date());
			msg.setText(body);
			msg.saveChanges();

			Transport.send(msg);
			return "_OK_";
		} catch (Exception e) {
			// Errors from address parsing, message building or SMTP delivery all end here and are
			// returned as their toString text.
			return e.toString();
		}
	}

}
