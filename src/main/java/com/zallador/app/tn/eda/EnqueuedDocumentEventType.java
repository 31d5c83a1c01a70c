/*
 * Builds the payloads for the event raised when a guaranteed delivery job is queued. One is an
 * IData for server event publishing and the other is a cloud notification built with
 * ISNotificationBuilder. Both methods read a GuaranteedJob from the first argument, so any other
 * first argument fails the cast.
 */
package com.zallador.app.tn.eda;

import com.zallador.is.alert.AlertConstants.Severity;
import com.wm.app.tn.delivery.GuaranteedJob;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.sql.Timestamp;

final public class EnqueuedDocumentEventType  extends AbstractEventFactory {
   
	@Override
    public EventTypes getEventType() {
        return EventTypes.EnqueuedDocumentEventType;
    }
    
    @Override
    public Object  getEventData(Object ...object) {
        IData enqueuedDocument = IDataFactory.create();
        IDataCursor enqueuedDocumentCur = enqueuedDocument.getCursor();

        IData eventDataObject = IDataFactory.create();
        IDataCursor cur = eventDataObject.getCursor();

        // The timestamp records when the payload is built, not a time taken from the job.
        cur.insertAfter(EdaConstants.FLD_TIMESTAMP, new Timestamp(System.currentTimeMillis()));
        GuaranteedJob job = (GuaranteedJob)object[0];
        cur.insertAfter(EdaConstants.FLD_DOCID, job.getBizDocEnvelope().getInternalId());
        cur.insertAfter(EdaConstants.FLD_QUEUENAME, encodeEventFieldData(job.getQueueName()));

        // The fields sit one level down under "EnqueuedDocument", so consumers read
        // EnqueuedDocument/QueueName rather than a top-level QueueName.
        enqueuedDocumentCur.insertAfter("EnqueuedDocument", eventDataObject);
        cur.destroy();
        enqueuedDocumentCur.destroy();
        return enqueuedDocument;
    }

    @Override
    public Object getCloudEventData(Object ...objects) throws Exception {
        // The subject takes the document type name. The content takes the type name and the queue
        // name as its first two format parameters, and the context links the notification to the
        // document's internal id.
        GuaranteedJob job = (GuaranteedJob)objects[0];
        return  ISNotificationBuilder.forEventType(getEventType())
                .withCategory(EdaConstants.CATEGORY_TRANSACTION)
                .withSeverity(Severity.Information)
                .withSubjectParam(job.getBizDocEnvelope().getDocType().getName())
                .withContentParam(job.getBizDocEnvelope().getDocType().getName(),job.getQueueName())
                .withContext(EdaConstants.CATEGORY_TRANSACTION,job.getBizDocEnvelope().getInternalId())
                .build();
    }

}
