package com.wm.app.tn.route;

import com.wm.app.tn.util.TNFixedData;

/**
 * Which integration of the cloud integration platform to run: the details of the service
 * "wm.tn.cloud.execute:invokeWmioIntegration", passed in its input under "wmioIntegrationDetails"
 * and stored with a reliable job.
 */
public class WmioIntegrationDetails extends TNFixedData
{
	private static final long serialVersionUID = 1L;

	private final int INTEGRATIONNAME_IDX = nextID();

	public WmioIntegrationDetails()
	{
		super(new Object[][] { { "integrationName", null } });
	}

	public String getintegrationName()
	{
		return (String) get(INTEGRATIONNAME_IDX);
	}

	public void setintegrationName(String integrationName)
	{
		set(INTEGRATIONNAME_IDX, integrationName);
	}
}
