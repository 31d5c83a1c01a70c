/*
 * Builds the event emitted when a service is invoked for a document. The local form takes the
 * internal id, service name and invoke type from the first three arguments. The cloud form reads a
 * BizDocEnvelope from the fourth, so a cloud publish needs at least four arguments.
 */
package com.zallador.app.tn.eda;

import com.zallador.is.alert.AlertConstants;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.sql.Timestamp;

public final class ServiceInvokeEventType extends AbstractEventFactory {

	@Override
	public EventTypes getEventType() {
		return EventTypes.ServiceInvokeEventType;
	}

	@Override
	public Object getEventData(Object... objects) {
		IData serviceInvokeEventObject = IDataFactory.create();
		IDataCursor serviceInvokeCur = serviceInvokeEventObject.getCursor();
		IData eventDataObject = IDataFactory.create();
		IDataCursor cur = eventDataObject.getCursor();
		cur.insertAfter("Timestamp", new Timestamp(System.currentTimeMillis()));
		cur.insertAfter("InternalDocumentID", objects[0]);
		cur.insertAfter("ServiceName", objects[1]);
		cur.insertAfter("InvokeType", objects[2]);
		serviceInvokeCur.insertAfter("ServiceInvoke", eventDataObject);
		cur.destroy();
		serviceInvokeCur.destroy();
		return serviceInvokeEventObject;
	}

	@Override
	public Object getCloudEventData(Object... objects) throws Exception {
		BizDocEnvelope env = (BizDocEnvelope) objects[3];
		String error = EdaUtils.getErrorStringFromErrorSet(env.getErrorSet());
		// Severity starts from the document's system status and becomes Error whenever the error
		// set yields an error string.
		AlertConstants.Severity severity =
				EdaUtils.getSeverityForSystemStatus(env.getSystemStatus());
		// contentParam stays empty when there is no error. With the error string timeout, it
		// becomes ", with the following error timeout" and follows the doc type name in the
		// content.
		String contentParam = "";
		if(error != null) {
			severity = AlertConstants.Severity.Error;
			contentParam = String.format(", with the following error %s", error);
		}
		return ISNotificationBuilder.forEventType(getEventType())
				.withCategory("transactions")
				.withSeverity(severity)
				.withSubjectParam()
				.withContentParam(env.getDocType().getName(), contentParam)
				.withContext("transactions", env.getInternalId()).build();
	}
}
