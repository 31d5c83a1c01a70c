package com.wm.app.tn.route;

import com.wm.app.tn.util.TNFixedData;

/**
 * Where an integration request goes: the details of the service "wm.tn.transport:integration",
 * passed in its input under "integrationDetails" and stored with a reliable job.
 */
public class IntegrationDetails extends TNFixedData
{
	private static final long serialVersionUID = 1L;

	private final int URL_IDX = nextID();

	public IntegrationDetails()
	{
		super(new Object[][] { { "url", null } });
	}

	/** The endpoint the integration request is sent to. */
	public String getUrl()
	{
		return (String) get(URL_IDX);
	}

	public void setUrl(String url)
	{
		set(URL_IDX, url);
	}
}
