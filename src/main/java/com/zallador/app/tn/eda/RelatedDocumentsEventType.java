package com.zallador.app.tn.eda;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.sql.Timestamp;

import javax.naming.OperationNotSupportedException;

public final class RelatedDocumentsEventType extends AbstractEventFactory {

	@Override
	public EventTypes getEventType() {
		return EventTypes.RelatedDocumentsEventType;		
	}

	@Override
	public Object getEventData(Object... objects) {
		IData relatedDocuments = IDataFactory.create();
		IDataCursor relatedDocumentsCur = relatedDocuments.getCursor();
		IData eventDataObject = IDataFactory.create();
		IDataCursor cur = eventDataObject.getCursor();
		cur.insertAfter("Timestamp", new Timestamp(System.currentTimeMillis()));
		// Callers must pass at least three arguments; with fewer, these array reads throw
		// ArrayIndexOutOfBoundsException.
		cur.insertAfter("fromDoc", objects[0]);
		cur.insertAfter("toDoc", objects[1]);
		cur.insertAfter("Relationship", objects[2]);
		relatedDocumentsCur.insertAfter("RelatedDocuments", eventDataObject);
		cur.destroy();
		relatedDocumentsCur.destroy();
		return relatedDocuments;		
	}

	@Override
	public Object getCloudEventData(Object... objects) throws Exception {
		throw new OperationNotSupportedException();
	}

}
