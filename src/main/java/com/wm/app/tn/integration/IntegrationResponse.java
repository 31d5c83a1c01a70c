/*
 * Holds an integration's parsed reply as a two-entry record of an IntegrationError and an
 * IntegrationContent, each null until it is set.
 */
package com.wm.app.tn.integration;

import com.wm.app.tn.util.TNFixedData;

/**
 * The parsed response of an integration: an error, or the returned content.
 */
public class IntegrationResponse extends TNFixedData {

	/** serialVersionUID. **/
	private static final long serialVersionUID = 1L;

	/**
	 * These are the row positions in the constructor's schema: error first, response second.
	 */
	private static final int ERROR_IDX = 0;
	private static final int RESPONSE_IDX = 1;

	public IntegrationResponse() {
		super(new Object[][] {
				{ "error", null },
				{ "response", null }
			});
	}

	public IntegrationError getError() {
		return (IntegrationError) get(ERROR_IDX);
	}

	public void setError(IntegrationError error) {
		set(ERROR_IDX, error);
	}

	public IntegrationContent getResponse() {
		return (IntegrationContent) get(RESPONSE_IDX);
	}

	public void setResponse(IntegrationContent response) {
		set(RESPONSE_IDX, response);
	}
}
