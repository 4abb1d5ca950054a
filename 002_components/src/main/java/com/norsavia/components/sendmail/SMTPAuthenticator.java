/*
 * Supplies fixed SMTP credentials: when the mail server asks for authentication, Jakarta Mail
 * calls getPasswordAuthentication, which returns the user name and password given to the
 * constructor.
 */
package com.norsavia.components.sendmail;

import jakarta.mail.Authenticator;
import jakarta.mail.PasswordAuthentication;

/**
 * Gives the mail server the user name and password of the SMTP settings.
 */
public class SMTPAuthenticator extends Authenticator {

	private final String userName;
	private final String password;

	public SMTPAuthenticator(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(userName, password);
	}
}
