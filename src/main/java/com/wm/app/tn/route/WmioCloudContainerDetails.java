package com.wm.app.tn.route;

import com.wm.app.tn.util.TNFixedData;
import com.wm.data.IData;

/**
 * Which service of a cloud container of the cloud integration platform to run, and with what input: the details of
 * the service "wm.tn.cloud.execute:invokeWmioCloudContainer", passed in its input under
 * "wmioCloudContainerDetails" and stored with a reliable job.
 */
public class WmioCloudContainerDetails extends TNFixedData
{
	private static final long serialVersionUID = 1L;

	private final int SERVICE_IDX = nextID();
	private final int SERVICEINPUT_IDX = nextID();

	public WmioCloudContainerDetails()
	{
		super(new Object[][] { { "service", null }, { "serviceInput", null } });
	}

	/** The name of the container's service. */
	public String getService()
	{
		return (String) get(SERVICE_IDX);
	}

	public void setService(String service)
	{
		set(SERVICE_IDX, service);
	}

	/** Input merged into the pipeline of the container's service; may be null. */
	public IData getServiceInput()
	{
		return (IData) get(SERVICEINPUT_IDX);
	}

	public void setServiceInput(IData serviceInput)
	{
		set(SERVICEINPUT_IDX, serviceInput);
	}
}
