/*
 * Builds the event for a document queued for polling: a document under the key QueueForPolling
 * that holds a capture timestamp and the internal document id from the first argument. Only the
 * local form exists.
 */
package com.zallador.app.tn.eda;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.sql.Timestamp;

import javax.naming.OperationNotSupportedException;

public final class QueueForPollingEventType extends AbstractEventFactory {

	@Override
	public EventTypes getEventType() {
		return EventTypes.QueueForPollingEventType;		
	}

	@Override
	public Object getEventData(Object... objects) {
		IData queuedForPolling = IDataFactory.create();
		IDataCursor queuedForPollingCur = queuedForPolling.getCursor();
		IData eventDataObject = IDataFactory.create();
		IDataCursor cur = eventDataObject.getCursor();
		cur.insertAfter("Timestamp", new Timestamp(System.currentTimeMillis()));
		cur.insertAfter("InternalDocumentID", objects[0]);
		queuedForPollingCur.insertAfter("QueueForPolling", eventDataObject);
		cur.destroy();
		queuedForPollingCur.destroy();
		return queuedForPolling;		
	}

	@Override
	public Object getCloudEventData(Object... objects) throws Exception {
		// OperationNotSupportedException is not a ServiceException, so
		// ISNotificationPublisher.publish passes it on to its caller if the call reaches this
		// point.
		throw new OperationNotSupportedException();		
	}
}
