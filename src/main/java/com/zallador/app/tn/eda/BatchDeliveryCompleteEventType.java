/*
 * Produces BatchDeliveryComplete event data from one argument, the internal document id. It builds
 * either an IData whose BatchDeliveryComplete child holds the current time and that id, or a
 * transactions-category notification of Information severity carrying the id as its content
 * parameter.
 */
package com.zallador.app.tn.eda;

import com.zallador.is.alert.AlertConstants;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.sql.Timestamp;

public final class BatchDeliveryCompleteEventType extends AbstractEventFactory {

  @Override
  public EventTypes getEventType() {
    return EventTypes.BatchDeliveryCompleteEventType;
  }

  /**
   * Returns the BatchDeliveryCompleteEventType event data for Guaranteed
   * Integration Server Events
   */
  @Override
  public Object getEventData(Object... object) {
    IData batchDelivery = IDataFactory.create();
    IDataCursor batchDeliveryCur = batchDelivery.getCursor();

    IData eventDataObject = IDataFactory.create();
    IDataCursor cur = eventDataObject.getCursor();
    // The timestamp is taken when the event is built, not from the document.
    cur.insertAfter("Timestamp", new Timestamp(System.currentTimeMillis()));
    cur.insertAfter("InternalDocumentID", object[0]);

    batchDeliveryCur.insertAfter("BatchDeliveryComplete", eventDataObject);

    cur.destroy();
    batchDeliveryCur.destroy();

    return batchDelivery;
  }
  

  @Override
  public Object getCloudEventData(Object... eventData) throws Exception {
	// Unlike the other event types here, no context is attached, so the id travels only in the
	// content.
	final ISNotificationBuilder builderObject = ISNotificationBuilder
		    .forEventType(this.getEventType())
		    .withCategory("transactions")
		    .withSeverity(AlertConstants.Severity.Information)
		    .withSubjectParam()
		    .withContentParam(eventData[0]);	
	return builderObject.build();
  }
}
