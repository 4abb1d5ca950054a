/*
 * Holds the mail server settings as a serializable bean: plain fields with getters and setters
 * that make no checks, so any value can be set. Until a setter changes them the defaults apply:
 * sending on, at most 10 mails an hour, no server, port 25, STARTTLS and its host name check not
 * disabled, and no authentication. The password field carries the GriffinSecret annotation.
 */
package com.norsavia.components.sendmail;

import com.norsavia.common.serialization.GriffinSecret;

import java.io.Serializable;

/**
 * The mail server settings of an application, shared by all its SendMail components (a design
 * property keyed by this class's name).
 */
public class SMTPInfo implements Serializable {

	/**
	 * Changing this number makes settings serialized earlier fail to load with an
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	private boolean enableEmail = true;
	/**
	 * SMTPInfoDialog shows values below 0 as 0 and writes back only 0 to 100000.
	 */
	private int maxEmailsPerHour = 10;
	private String server = "";
	/**
	 * Standard SMTP port; SMTPInfoDialog shows and writes back only 1 to 65535.
	 */
	private int port = 25;
	private boolean disableTLS = false;
	private boolean disableTLSVerification = false;
	private boolean useAuthentication = false;
	private String authUserName = "";
	@GriffinSecret
	private String authPassword = "";

	public SMTPInfo() {
	}

	/** With email disabled, SendMail sends nothing and goes on through Success. */
	public boolean isEnableEmail() {
		return enableEmail;
	}

	public void setEnableEmail(boolean enableEmail) {
		this.enableEmail = enableEmail;
	}

	/** The most mails each SendMail sends in any hour; 0 blocks every mail. */
	public int getMaxEmailsPerHour() {
		return maxEmailsPerHour;
	}

	public void setMaxEmailsPerHour(int maxEmailsPerHour) {
		this.maxEmailsPerHour = maxEmailsPerHour;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/** Set: no STARTTLS. Not set: STARTTLS is used when the server offers it. */
	public boolean isDisableTLS() {
		return disableTLS;
	}

	public void setDisableTLS(boolean disableTLS) {
		this.disableTLS = disableTLS;
	}

	/** Set: the server's certificate need not name the server (the host name check is off). */
	public boolean isDisableTLSVerification() {
		return disableTLSVerification;
	}

	public void setDisableTLSVerification(boolean disableTLSVerification) {
		this.disableTLSVerification = disableTLSVerification;
	}

	public boolean isUseAuthentication() {
		return useAuthentication;
	}

	public void setUseAuthentication(boolean useAuthentication) {
		this.useAuthentication = useAuthentication;
	}

	public String getAuthUserName() {
		return authUserName;
	}

	public void setAuthUserName(String authUserName) {
		this.authUserName = authUserName;
	}

	public String getAuthPassword() {
		return authPassword;
	}

	public void setAuthPassword(String authPassword) {
		this.authPassword = authPassword;
	}
}
