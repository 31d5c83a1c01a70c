/*
 * Produces AlertEmail event data in two shapes from the same positional arguments, where index 0
 * is the internal document id and index 1 the recipient. The first is an IData whose AlertEmail
 * child holds a creation timestamp, the id and EmailTo. The second is a transactions-category
 * notification of Information severity, with the recipient as content and the id as context.
 */
package com.zallador.app.tn.eda;

import com.zallador.is.alert.AlertConstants;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.sql.Timestamp;

/**
 * This class implements the AlertEmail event.
 * 
 */
public final class AlertEmailEventType extends AbstractEventFactory {

	@Override
	public EventTypes getEventType() {
		return EventTypes.AlertEmailEventType;
	}

	/**
	 * Returns the AlertEmailEventType event data for Guaranteed Integration Server
	 * Events
	 */
	@Override
	public Object getEventData(Object... object) {
		IData alertEmail = IDataFactory.create();
		IDataCursor alertEmailCur = alertEmail.getCursor();

		IData eventDataObject = IDataFactory.create();
		IDataCursor cur = eventDataObject.getCursor();
		cur.insertAfter("Timestamp", new Timestamp(System.currentTimeMillis()));
		cur.insertAfter("InternalDocumentID", object[0]);
		cur.insertAfter("EmailTo", object[1]);

		alertEmailCur.insertAfter("AlertEmail", eventDataObject);

		cur.destroy();
		alertEmailCur.destroy();

		return alertEmail;
	}

	@Override
	public Object getCloudEventData(Object... eventData) throws Exception {
		// eventData[0] is cast to String for the context, while eventData[1] goes in unconverted
		// as the only content parameter.
		final ISNotificationBuilder builderObject = ISNotificationBuilder
				.forEventType(this.getEventType())
				.withCategory("transactions")
				.withSeverity(AlertConstants.Severity.Information)
				.withSubjectParam()
				.withContentParam(eventData[1])
				.withContext("transactions", (String) eventData[0]);
		return builderObject.build();
	}	
	
}
