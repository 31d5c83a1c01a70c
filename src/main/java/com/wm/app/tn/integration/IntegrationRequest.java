package com.wm.app.tn.integration;

import com.wm.app.tn.util.TNFixedData;

/**
 * The JSON request sent to an integration: the metadata of the business document and its content.
 */
public class IntegrationRequest extends TNFixedData {

	/** serialVersionUID. **/
	private static final long serialVersionUID = 1L;

	private static final int METADATA_IDX = 0;
	private static final int REQUEST_IDX = 1;

	public IntegrationRequest() {
		super(new Object[][] {
				{ "metadata", null },
				{ "request", null }
			});
	}

	public IntegrationMetadata getMetadata() {
		return (IntegrationMetadata) get(METADATA_IDX);
	}

	public void setMetadata(IntegrationMetadata metadata) {
		set(METADATA_IDX, metadata);
	}

	public IntegrationContent getRequest() {
		return (IntegrationContent) get(REQUEST_IDX);
	}

	public void setRequest(IntegrationContent request) {
		set(REQUEST_IDX, request);
	}
}
