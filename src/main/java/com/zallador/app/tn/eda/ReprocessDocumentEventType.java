/*
 * Builds a ReprocessDocument event that holds a capture timestamp and the internal document id,
 * taken unchanged from the first argument. The cloud form always throws
 * OperationNotSupportedException.
 */
package com.zallador.app.tn.eda;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.sql.Timestamp;

import javax.naming.OperationNotSupportedException;

public final class ReprocessDocumentEventType extends AbstractEventFactory {

	@Override
	public EventTypes getEventType() {
		return EventTypes.ReprocessDocumentEventType;
	}

	@Override
	public Object getEventData(Object... objects) {
		IData reprocessDocument = IDataFactory.create();
		IDataCursor reprocessDocumentCur = reprocessDocument.getCursor();
		IData eventDataObject = IDataFactory.create();
		IDataCursor cur = eventDataObject.getCursor();
		cur.insertAfter("Timestamp", new Timestamp(System.currentTimeMillis()));
		// Only objects[0] is read; any further arguments are ignored.
		cur.insertAfter("InternalDocumentID", objects[0]);
		reprocessDocumentCur.insertAfter("ReprocessDocument", eventDataObject);
		cur.destroy();
		reprocessDocumentCur.destroy();
		return reprocessDocument;		
	}

	@Override
	public Object getCloudEventData(Object... objects) throws Exception {
		// publish catches only ServiceException, so this exception reaches whoever called publish
		// for this event type.
		throw new OperationNotSupportedException();		
	}
}
