package com.wm.app.tn.data;

/**
 * The mail server that alerts are sent through in the cloud installation.
 */
public class CloudSMTPConfig {

	private String host;
	private String port;
	private String username;
	private String password;
	private String fromAddress;
	private boolean tls;

	/**
	 * Reads the mail server settings of the cloud installation.
	 *
	 * @return the settings, or null when none are configured
	 */
	public static CloudSMTPConfig prepareConfig() {
		throw new UnsupportedOperationException("gap: 9");
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	/**
	 * True when the connection uses TLS from its start.
	 */
	public boolean isTls() {
		return tls;
	}

	public void setTls(boolean tls) {
		this.tls = tls;
	}
}
