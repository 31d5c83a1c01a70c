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
	 * Reads the mail server settings of the cloud installation from the properties
	 * tn.cloud.smtp.host, .port, .user, .password, .from and .tls ("true" for TLS).
	 *
	 * @return the settings, or null when no host is configured
	 */
	public static CloudSMTPConfig prepareConfig() {
		String host = System.getProperty("tn.cloud.smtp.host");
		if (host == null || host.trim().length() == 0) {
			return null;
		}
		CloudSMTPConfig config = new CloudSMTPConfig();
		config.setHost(host.trim());
		config.setPort(System.getProperty("tn.cloud.smtp.port"));
		config.setUsername(System.getProperty("tn.cloud.smtp.user"));
		config.setPassword(System.getProperty("tn.cloud.smtp.password"));
		config.setFromAddress(System.getProperty("tn.cloud.smtp.from"));
		config.setTls(Boolean.getBoolean("tn.cloud.smtp.tls"));
		return config;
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
