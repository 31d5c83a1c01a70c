/*
 * Produces the DocumentPersisted event from the envelope at index 0. It builds either an IData
 * whose DocumentPersisted child holds the current time, the internal id and the persisted flag, or
 * a transactions notification naming the document type and linked to the internal id.
 */
package com.zallador.app.tn.eda;

import com.zallador.is.alert.AlertConstants;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.sql.Timestamp;

public final class DocumentPersistedEventType extends AbstractEventFactory {

    @Override
    public EventTypes getEventType() {
        return EventTypes.DocumentPersistedEventType;
    }

    /**
     * Returns the DocumentPersistedEventType event data for Guaranteed Integration Server Events
     */
    @Override
    public Object getEventData(Object... object) {
        BizDocEnvelope env = (BizDocEnvelope) object[0];
        
        IData documentPersisted = IDataFactory.create();
        IDataCursor documentPersistedCur = documentPersisted.getCursor();

        IData eventDataObject = IDataFactory.create();
        IDataCursor cur = eventDataObject.getCursor();

        // Timestamp is the moment the event is built, not the envelope's timestamp.
        cur.insertAfter("Timestamp", new Timestamp(System.currentTimeMillis()));
        cur.insertAfter("InternalDocumentID", env.getInternalId());
        cur.insertAfter("Persisted", env.isPersisted());
        
        documentPersistedCur.insertAfter("DocumentPersisted", eventDataObject);

        cur.destroy();
        documentPersistedCur.destroy();

        return documentPersisted;
    }

    @Override
    public Object getCloudEventData(Object... eventData) throws Exception {
      BizDocEnvelope env = (BizDocEnvelope) eventData[0];

      // isPersisted picks both severity and wording: a persisted document gives Information and
      // content (type name, "success"), otherwise Warning and (type name, "failure").
      final ISNotificationBuilder builderObject = ISNotificationBuilder
 		    .forEventType(this.getEventType())
 		    .withCategory("transactions")
 		    .withSeverity(env.isPersisted() ? AlertConstants.Severity.Information : AlertConstants.Severity.Warning)
 		    .withSubjectParam(env.getDocType().getName())
 		    .withContentParam(env.getDocType().getName(), env.isPersisted() ? "success" : "failure")
 		    .withContext("transactions", env.getInternalId());
      return builderObject.build();
    }    
}
