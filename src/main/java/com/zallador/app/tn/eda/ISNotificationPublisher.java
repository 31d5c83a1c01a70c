/*
 * Sends an event factory's cloud event data as an alert through the pub.alert:emit service.
 * publish first asks EdaUtils whether the event type is enabled for the cloud. It then builds the
 * event data, filters it by a severity threshold, maps it into an IData input and invokes the
 * service. Channel ids come from pub.alert:channels and are cached in a static map that all
 * instances share.
 */
package com.zallador.app.tn.eda;

import com.zallador.is.alert.AlertConstants;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.B2BCloud;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

@B2BCloud
public class ISNotificationPublisher implements IEventPublisher {
	/**
	 * Shared by every publisher instance; it is read and filled only inside the synchronized
	 * getChannelId.
	 */
	private static Map<String, String> channels = new HashMap<String, String>();
	
	@Override
	public void publish(AbstractEventFactory eventType, Object... objects) throws Exception {
		try {
			if(!EdaUtils.isEventEnabledOnCloud(eventType.getEventType())) {
				return;
			}
			// The cast needs getCloudEventData to return ISNotificationBuilder.ISEventData.
			// Factories that throw OperationNotSupportedException here pass the exception to the
			// caller, because only ServiceException is caught below.
			ISNotificationBuilder.ISEventData data = (ISNotificationBuilder.ISEventData) eventType.getCloudEventData(objects);
			
			if(!isSeverityEnabled(data.getSeverity())){
				return;
			}

			IData inputDocument = getInputs(data);
			invoke(inputDocument);
		} catch(ServiceException e) {
			SystemLog2.logError(2, 2023);
			SystemLog2.logError(e);
		}
	}

	private IData getInputs(ISNotificationBuilder.ISEventData data) throws Exception {
		IData out = IDataFactory.create();
		IDataCursor idc = out.getCursor();
		// channelId is null when no cached key equals the category. Keys are lower-cased display
		// names, so only a lower-case category can match.
		idc.insertAfter("channelId", getChannelId(data.getCategory()));
		idc.insertAfter("severity", data.getSeverity().name());
		idc.insertAfter("subject", data.getSubject());
		idc.insertAfter("contentType", "application/json");
		idc.insertAfter("content", data.getBodyContentAsJson());
		idc.destroy();
		return out;
	}

	private String severitiesString() {
		return EnumSet.allOf(AlertConstants.Severity.class)
				.stream()
				.map(String::valueOf)
				.collect(Collectors.joining(","));
	}

	private boolean isSeverityEnabled(AlertConstants.Severity severity) {
		String severityEnabled = System.getProperty("b2b.notification.severities.enabled", AlertConstants.Severity.Information.name());
		// A severity passes when its id is at or below the id of the configured threshold. An
		// unset property means Information, and a name that matches no Severity constant makes
		// valueOf throw IllegalArgumentException.
		if(severity.getId() <= AlertConstants.Severity.valueOf(severityEnabled).getId()) {
			return true;
		}

		return false;
	}

	private void invoke(IData inputDocument) throws Exception {
		Service.doInvoke(NSName.create("pub.alert:emit"), inputDocument);
	}

	// Channel ids are loaded once and cached, keyed by lower-cased display name
	private static synchronized String getChannelId(String category) throws Exception {
		// Once anything is cached, the service is never called again, so channels added later are
		// not seen. A null response leaves the map empty, and the next call tries again.
		if(!channels.isEmpty()) {
			return channels.get(category);
		}

		IData input = IDataFactory.create();
		IData response = Service.doInvoke(NSName.create("pub.alert:channels"), input);
		if(response != null) {
			IData[] channelArray = IDataUtil.getIDataArray(response.getCursor(), "channels");
			for(IData data : channelArray) {
				String displayName = ValuesEmulator.getString(data, "displayName");
				// A null display name is stored under a null key, which HashMap allows.
				channels.put(displayName != null ? displayName.toLowerCase() : displayName,
						ValuesEmulator.getString(data,"id"));
			}
		}

		return channels.get(category);
	}
}
