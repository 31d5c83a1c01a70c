/*
 * Publishes a server event for a factory. It takes the factory's document type name and event
 * data, wraps the data in an envelope with a header and a body, and invokes the
 * pub.event.routing:send service. A ServiceException from that service is logged and not rethrown,
 * while other exceptions propagate to the caller.
 */
package com.zallador.app.tn.eda;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;

public class ISEventPublisher implements IEventPublisher {

	@Override
	public void publish(AbstractEventFactory eventType, Object ...objects) throws Exception {
		// The caller's varargs go straight to getEventData, and the result must be an IData
		// because emitISEvent casts it.
		emitISEvent(eventType.getDocumentTypeName(), eventType.getEventType().getEventType(), eventType.getEndPointUris(), 
				eventType.getEventData(objects));
	}

	private static void emitISEvent(String documentTypeName, String eventType, String[] endPointUris, Object eventData) throws Exception {
		try {
			IData inputDocument = getInputs(documentTypeName, eventType, endPointUris, (IData) eventData);
			invoke(inputDocument);
			// The info entry is logged only after the send service returns without throwing.
			SystemLog2.logInfo(2, 2021, eventType);
		} catch (ServiceException e) {
			SystemLog2.logError(2, 2020);
			SystemLog2.logError(e.getLocalizedMessage());
		}
	}

	private static IData getInputs(String documentTypeName, String eventType, String[] endPointUris, IData eventData)throws Exception {
		IData out = IDataFactory.create();
		IDataCursor idc = out.getCursor();
	    idc.insertAfter("documentTypeName", documentTypeName);
	    idc.insertAfter("event", getEvent(eventType, eventData));
	    idc.destroy();
	    return out;
	}

	/**
	 * For an event type T, the envelope built with getEvent is {evt:Header:{evt:Kind:"Event",
	 * evt:Type:T}, evt:Body:eventData}.
	 */
	private static IData getEventHeader(String eventType) {
		IData out = IDataFactory.create();
		IDataCursor idc = out.getCursor();
	    idc.insertAfter("evt:Kind", "Event");
	    idc.insertAfter("evt:Type", eventType);
	    idc.destroy();
		return out;
	}

	private static IData getEvent(String eventType, IData eventData)throws Exception {
		IData out = IDataFactory.create();
		IDataCursor idc = out.getCursor();
	    idc.insertAfter("evt:Header", getEventHeader(eventType));
	    idc.insertAfter("evt:Body", eventData);
	    idc.destroy();
		return out;
	}

	private static void invoke(IData inputDocument) throws Exception {
		Service.doInvoke(NSName.create("pub.event.routing:send"), inputDocument);
	}
}
