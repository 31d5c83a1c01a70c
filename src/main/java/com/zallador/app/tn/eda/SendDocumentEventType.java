/*
 * Builds the event emitted when a document is sent, from the internal id and the protocol in the
 * first two arguments. The local form stores both with a capture timestamp under SendDocument. The
 * cloud form is an Information alert whose subject takes no parameters and whose content is the
 * protocol.
 */
package com.zallador.app.tn.eda;

import com.zallador.is.alert.AlertConstants;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.sql.Timestamp;

public final class SendDocumentEventType extends AbstractEventFactory {

	@Override
	public EventTypes getEventType() {
		return EventTypes.SendDocumentEventType;
	}

	@Override
	public Object getEventData(Object... objects) {
		IData sentDocument = IDataFactory.create();
		IDataCursor sentDocumentCur = sentDocument.getCursor();
		IData eventDataObject = IDataFactory.create();
		IDataCursor cur = eventDataObject.getCursor();
		cur.insertAfter("Timestamp", new Timestamp(System.currentTimeMillis()));
		cur.insertAfter("InternalDocumentID", objects[0]);
		cur.insertAfter("Protocol", objects[1]);
		sentDocumentCur.insertAfter("SendDocument", eventDataObject);
		cur.destroy();
		sentDocumentCur.destroy();
		return sentDocument;
	}

	@Override
	public Object getCloudEventData(Object... objects) throws Exception {
		// The context casts objects[0] to String and uses it as the document's internal id.
		return ISNotificationBuilder.forEventType(getEventType())
				.withCategory("transactions")
				.withSeverity(AlertConstants.Severity.Information)
				.withSubjectParam()
				.withContentParam(objects[1])
				.withContext("transactions", (String)objects[0]).build();
	}
}
