/*
 * Builds the event emitted when a delivery starts, either for a GuaranteedJob in the first
 * argument or, when that is null, for a queue named by the second. A job start records the
 * document id, the encoded job id and the held flag. A queue start records only the queue name.
 */
package com.zallador.app.tn.eda;

import com.zallador.is.alert.AlertConstants;
import com.wm.app.tn.delivery.GuaranteedJob;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.sql.Timestamp;

public final class StartDeliveryEventType extends AbstractEventFactory {

	@Override
	public EventTypes getEventType() {
		return EventTypes.StartDeliveryEventType;
	}

	@Override
	public Object getEventData(Object... objects) {
		IData startedDelivery = IDataFactory.create();
		IDataCursor startedDeliveryCursor = startedDelivery.getCursor();
		IData eventDataObject = IDataFactory.create();
		IDataCursor cur = eventDataObject.getCursor();
		cur.insertAfter("Timestamp", new Timestamp(System.currentTimeMillis()));
		// A null job leaves only the timestamp and, when given, QueueName. The length check lets
		// callers leave out the second argument.
		if (null != objects[0]) {
			GuaranteedJob job = (GuaranteedJob) objects[0];
			cur.insertAfter("InternalDocumentID", job.getBizDocEnvelope().getInternalId());
			cur.insertAfter("JobID", encodeEventFieldData(job.getJobId()));
			cur.insertAfter("Held", job.isHeld());
		}
		if (objects.length > 1) {
			if (null != objects[1]) {
				cur.insertAfter("QueueName", objects[1]);
			}
		}
		startedDeliveryCursor.insertAfter("StartDelivery", eventDataObject);
		cur.destroy();
		startedDeliveryCursor.destroy();
		return startedDelivery;
	}

	@Override
	public Object getCloudEventData(Object... objects) throws Exception {
		ISNotificationBuilder builder = ISNotificationBuilder.forEventType(getEventType())
				.withCategory("transactions")
				.withSeverity(AlertConstants.Severity.Information);

		// With a job, the alert names the doc type and job id and is linked to the document.
		// Without one, it uses keyed subject and content texts and has no document context.
		if (null != objects[0]) {
			GuaranteedJob job = (GuaranteedJob) objects[0];
			BizDocEnvelope bizDocEnvelope = job.getBizDocEnvelope();

			builder.withSubjectParam()
					.withContentParam(bizDocEnvelope.getDocType().getName(), job.getJobId())
					.withContext("transactions", bizDocEnvelope.getInternalId());
		} else {
			// A null queue name is reported as unknown.
			String queueName = "unknown";
			if(objects[1] != null) { queueName = (String)objects[1]; }
			builder.withSubjectKeyParam("SUBJECT_StartDeliveryEventType_Queue")
					.withContentKeyParam("CONTENT_StartDeliveryEventType_Queue", queueName);
		}

		return builder.build();
	}
}
