/*
 * Holds one delivery destination of a partner profile as plain fields and converts it to and from
 * an IData map. getIData writes all six fields under key names that setIData reads back, so both
 * methods must change together when a field is added or renamed.
 */
package com.wm.app.tn.profile;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

/**
 * A delivery destination of a partner profile: protocol, host, port, credentials and whether it
 * is the primary destination for its protocol.
 */
public class Destination implements IDataCodable {

	private String protocol;
	private String host;
	private String port;
	private String user;
	private String password;
	private boolean primary;

	public Destination() {
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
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

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isPrimary() {
		return primary;
	}

	public void setPrimary(boolean primary) {
		this.primary = primary;
	}

	public IData getIData() {
		IData data = IDataFactory.create();
		IDataCursor cur = data.getCursor();
		cur.insertAfter("protocol", protocol);
		cur.insertAfter("host", host);
		cur.insertAfter("port", port);
		cur.insertAfter("user", user);
		cur.insertAfter("password", password);
		// The flag is stored as the text "true" or "false", which matches the string comparison in
		// setIData.
		cur.insertAfter("primary", String.valueOf(primary));
		cur.destroy();
		return data;
	}

	/**
	 * Every field is overwritten; absent keys become null, or false for the primary flag.
	 */
	public void setIData(IData data) {
		// A non-String value under any text key fails its cast with a ClassCastException.
		IDataCursor cur = data.getCursor();
		protocol = cur.first("protocol") ? (String) cur.getValue() : null;
		host = cur.first("host") ? (String) cur.getValue() : null;
		port = cur.first("port") ? (String) cur.getValue() : null;
		user = cur.first("user") ? (String) cur.getValue() : null;
		password = cur.first("password") ? (String) cur.getValue() : null;
		// Only the exact String "true" sets the flag. A Boolean value, "TRUE", or a missing key
		// gives false.
		primary = cur.first("primary") && "true".equals(cur.getValue());
		cur.destroy();
	}
}
