/*
 * Holds an integration's error as a fixed two-entry record, code then message, read and written by
 * position through the inherited get and set.
 */
package com.wm.app.tn.integration;

import com.wm.app.tn.util.TNFixedData;

/**
 * The error returned by an integration: its code and message.
 */
public class IntegrationError extends TNFixedData {

	/** serialVersionUID. **/
	private static final long serialVersionUID = 1L;

	/**
	 * These are the positions of the two schema rows built in the constructor, in the same order.
	 */
	private static final int CODE_IDX = 0;
	private static final int MESSAGE_IDX = 1;

	public IntegrationError() {
		super(new Object[][] {
				{ "code", null },
				{ "message", null }
			});
	}

	public String getCode() {
		return (String) get(CODE_IDX);
	}

	public void setCode(String code) {
		set(CODE_IDX, code);
	}

	public String getMessage() {
		return (String) get(MESSAGE_IDX);
	}

	public void setMessage(String message) {
		set(MESSAGE_IDX, message);
	}
}
