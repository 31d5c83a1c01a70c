/*
 * Builds the two forms of an immediate-delivery-complete event from the GuaranteedJob passed as
 * the first argument. getEventData copies the job's delivery fields into an inner IData and wraps
 * it under the key ImmediateDeliveryComplete. getCloudEventData passes the job's document to
 * ISNotificationBuilder to build an alert in the transactions category.
 */
package com.zallador.app.tn.eda;

import com.zallador.is.alert.AlertConstants;
import com.wm.app.tn.delivery.GuaranteedJob;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.sql.Timestamp;

public final class ImmediateDeliveryCompleteEventType extends AbstractEventFactory {

	@Override
	public EventTypes getEventType() {
		return EventTypes.ImmediateDeliveryCompleteEventType;
	}

	@Override
	public Object getEventData(Object... objects) {
		// Both methods read only objects[0], which must be a non-null GuaranteedJob; any further
		// arguments are ignored.
		GuaranteedJob job = (GuaranteedJob) objects[0];
		IData deliveryCompleteObject = IDataFactory.create();
		IDataCursor cursor = deliveryCompleteObject.getCursor();
		IData eventDataObject = IDataFactory.create();
		IDataCursor cur = eventDataObject.getCursor();
		// Timestamp is the moment the event is built. TimeCreated and TimeUpdated below wrap the
		// job's own millisecond values instead.
		cur.insertAfter("Timestamp", new Timestamp(System.currentTimeMillis()));
		cur.insertAfter("InternalDocumentID", job.getBizDocEnvelope().getInternalId());
		cur.insertAfter("TaskID", job.getJobId());
		cur.insertAfter("ServerID", job.getServerId());
		cur.insertAfter("Ttw", job.getTTW());
		cur.insertAfter("Retries", job.getRetries());
		cur.insertAfter("RetryLimit", job.getRetryLimit());
		// Only the string fields (status, transport status and message, service name) go through
		// encodeEventFieldData. Numbers and timestamps are inserted as they are, and TransportTime
		// is turned into a string.
		cur.insertAfter("Status", encodeEventFieldData(String.valueOf(job.getStatus())));
		cur.insertAfter("TimeCreated", new Timestamp(job.getTimeCreated()));
		cur.insertAfter("TimeUpdated", new Timestamp(job.getTimeUpdated()));
		cur.insertAfter("TransportTime", String.valueOf(job.getTransportTime()));
		cur.insertAfter("TransportStatus", encodeEventFieldData(job.getTransportStatus()));
		cur.insertAfter("TransportStatusMsg", encodeEventFieldData(job.getTransportStatusMessage()));
		cur.insertAfter("ServiceName", encodeEventFieldData(job.getDeliveryService().getSvc()));
		cursor.insertAfter("ImmediateDeliveryComplete", eventDataObject);
		cur.destroy();
		cursor.destroy();
		return deliveryCompleteObject;
	}

	@Override
	public Object getCloudEventData(Object... objects) throws Exception {
		GuaranteedJob job = (GuaranteedJob) objects[0];
		// The context links the alert to the document's internal id, the same id that the local
		// form emits as InternalDocumentID.
		BizDocEnvelope env = job.getBizDocEnvelope();
		// Severity is always Information. The content parameters are the doc type name, the
		// user status and the raw system status, in that order.
		return ISNotificationBuilder.forEventType(getEventType())
				.withCategory("transactions")
				.withSeverity(AlertConstants.Severity.Information)
				.withSubjectParam(env.getDocType().getName())
				.withContentParam(env.getDocType().getName(),
						env.getUserStatus(), env.getSystemStatus())
				.withContext("transactions", env.getInternalId()).build();
	}
}
