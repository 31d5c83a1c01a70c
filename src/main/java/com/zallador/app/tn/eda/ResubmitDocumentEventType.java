/*
 * Builds a ResubmitDocument event from the internal document id in the first argument, stored as
 * given next to the time of capture. Asking for the cloud form always fails.
 */
package com.zallador.app.tn.eda;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.sql.Timestamp;

import javax.naming.OperationNotSupportedException;

public final class ResubmitDocumentEventType extends AbstractEventFactory {

	@Override
	public EventTypes getEventType() {
		return EventTypes.ResubmitDocumentEventType;		
	}

	@Override
	public Object getEventData(Object... objects) {
		IData resubmitDocument = IDataFactory.create();
		IDataCursor resubmitDocumentCur = resubmitDocument.getCursor();
		IData eventDataObject = IDataFactory.create();
		IDataCursor cur = eventDataObject.getCursor();
		cur.insertAfter("Timestamp", new Timestamp(System.currentTimeMillis()));
		cur.insertAfter("InternalDocumentID", objects[0]);
		resubmitDocumentCur.insertAfter("ResubmitDocument", eventDataObject);
		cur.destroy();
		resubmitDocumentCur.destroy();
		return resubmitDocument;		
	}

	@Override
	public Object getCloudEventData(Object... objects) throws Exception {
		// The checked exception is not a ServiceException, so publish does not log it and lets it
		// pass to the caller.
		throw new OperationNotSupportedException();		
	}
}
