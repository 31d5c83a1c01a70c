/*
 * Builds the event emitted when a document's system status changes, from the internal id and the
 * new status in the first two arguments. The local form stores both under SystemStatusChanged. The
 * cloud form takes the alert severity from the new status.
 */
package com.zallador.app.tn.eda;

import com.zallador.is.alert.AlertConstants;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.sql.Timestamp;

public final class SystemStatusChangedEventType extends AbstractEventFactory {

	@Override
	public EventTypes getEventType() {
		return EventTypes.SystemStatusChangedEventType;
	}

	@Override
	public Object getEventData(Object... objects) {
		IData systemStatusChanged = IDataFactory.create();
		IDataCursor systemStatusChangedCursor = systemStatusChanged.getCursor();
		IData eventDataObject = IDataFactory.create();
		IDataCursor cur = eventDataObject.getCursor();
		cur.insertAfter("Timestamp", new Timestamp(System.currentTimeMillis()));
		cur.insertAfter("InternalDocumentID", objects[0]);
		cur.insertAfter("ChangedSystemStatus", objects[1]);
		systemStatusChangedCursor.insertAfter("SystemStatusChanged", eventDataObject);
		cur.destroy();
		systemStatusChangedCursor.destroy();
		return systemStatusChanged;
	}

	@Override
	public Object getCloudEventData(Object... objects) throws Exception {
		// objects[1] must be a String here. When getSeverityForSystemStatus returns null for it,
		// the alert falls back to Information.
		AlertConstants.Severity severity = EdaUtils.getSeverityForSystemStatus((String) objects[1]);
		return ISNotificationBuilder.forEventType(getEventType())
				.withCategory("transactions")
				.withSeverity( severity == null ? AlertConstants.Severity.Information : severity )
				.withSubjectParam()
				.withContentParam(objects[1])
				.withContext("transactions", (String)objects[0]).build();
	}

}
