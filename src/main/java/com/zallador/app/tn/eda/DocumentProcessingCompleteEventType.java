/*
 * Produces the event for a business document whose processing finished, from the envelope at index
 * 0. The IData shape copies envelope fields, a Common block and one Attribute entry per envelope
 * attribute under DocumentProcessingComplete. The notification shape derives severity from the
 * system status and raises it to Error when the envelope carries errors. It also builds a status
 * sentence in which POLLABLE reads NOT DELIVERED.
 */
package com.zallador.app.tn.eda;

import com.zallador.is.alert.AlertConstants;
import com.wm.app.tn.db.BizDocAttributeStore;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.sql.Timestamp;
import java.util.Enumeration;

public final class DocumentProcessingCompleteEventType extends AbstractEventFactory {

  @Override
  public EventTypes getEventType() {
    return EventTypes.DocumentProcessingCompleteEventType;
  }

  /**
   * Returns the DocumentProcessingCompleteEventType event data for Guaranteed
   * Integration Server Events
   */
  @Override
  public Object getEventData(Object... object) throws Exception {
    BizDocEnvelope env = (BizDocEnvelope) object[0];
    
    IData documentProcessingComplete = IDataFactory.create();
    IDataCursor documentProcessingCompleteCur = documentProcessingComplete.getCursor();

    IData eventDataObject = IDataFactory.create();
    IDataCursor cur = eventDataObject.getCursor();

    IData common = IDataFactory.create();
    IDataCursor commonCur = common.getCursor();

    // Common uses the envelope's timestamp and internal id, as the attribute-added event does.
    commonCur.insertAfter("Timestamp", env.getTimestamp());
    commonCur.insertAfter("InternalDocumentID", env.getInternalId());
    cur.insertAfter("Common", common);
    commonCur.destroy();
    
    cur.insertAfter("LastModified", env.getLastModifiedTime());
    cur.insertAfter("TypeID", env.getDocType().getId());
    // DocumentID, GroupID, ConversationID, UserStatus, the original sender and receiver ids and
    // RoutingType are XML-escaped; SenderID, ReceiverID and SystemStatus are inserted as returned.
    cur.insertAfter("DocumentID", encodeEventFieldData(env.getDocumentId()));
    cur.insertAfter("SenderID", env.getSenderId());
    cur.insertAfter("ReceiverID", env.getReceiverId());
    cur.insertAfter("GroupID", encodeEventFieldData(env.getGroupId()));
    cur.insertAfter("ConversationID", encodeEventFieldData(env.getConversationId()));
    cur.insertAfter("UserStatus", encodeEventFieldData(env.getUserStatus()));
    cur.insertAfter("SystemStatus", env.getSystemStatus());
    cur.insertAfter("Persisted", env.isPersisted());
    cur.insertAfter("LargeDocument", env.isLargeDocument());
    cur.insertAfter("OriginalSenderID", encodeEventFieldData(env.getOriginalSenderId()));
    cur.insertAfter("OriginalReceiverID", encodeEventFieldData(env.getOriginalReceiverId()));
    cur.insertAfter("RepeatNum", env.getRepeatNum());
    cur.insertAfter("RoutingType", encodeEventFieldData(env.getRoutingType()));

    IData attributes = IDataFactory.create();
    IDataCursor attributesCur = attributes.getCursor();

    // A null name enumeration skips the loop, leaving Attributes as an empty document.
    Enumeration<String> attribNames = env.getAttributeNames();
    if (attribNames != null) {
      while (attribNames.hasMoreElements()) {
        String attribName = attribNames.nextElement();
        
        IData attribute = IDataFactory.create();
        IDataCursor attributeCur = attribute.getCursor();
        
        // Each name's definition is fetched from the attribute store to learn its id and value
        // type; the type checks then pick Value entries as in the attribute-added event, one per
        // element for list types.
        BizDocAttribute bizAttrib = BizDocAttributeStore.getByName(attribName, false);
        
        attributeCur.insertAfter("Id", bizAttrib.getId());
        
        if (bizAttrib.isString()) {
          attributeCur.insertAfter("Value", encodeEventFieldData(env.getStringValue(attribName)));
        } else if (bizAttrib.isNumeric()) {
          attributeCur.insertAfter("Value", env.getNumberValue(attribName));
        } else if (bizAttrib.isDate()) {
          attributeCur.insertAfter("Value", env.getDateValue(attribName));
        } else if (bizAttrib.isStringList()) {
          String[] stringValues = env.getStringListValue(attribName);
          for (String sValue: stringValues) {
            attributeCur.insertAfter("Value", encodeEventFieldData(sValue));
          }
        } else if (bizAttrib.isNumberList()) {
          Double[] numberValues = env.getNumberListValue(attribName);
          for (Double nValue: numberValues) {
            attributeCur.insertAfter("Value", nValue);
          }
        } else if (bizAttrib.isDateList()) {
          Timestamp[] dateValues = env.getDateListValue(attribName);
          for (Timestamp dValue: dateValues) {
            attributeCur.insertAfter("Value", dValue);
          }
        }
        // Every attribute is added under the same Attribute key, so the document holds repeated
        // keys in enumeration order.
        attributesCur.insertAfter("Attribute", attribute);
        
        attributeCur.destroy();
      }
    }
    attributesCur.destroy();
    
    // Attributes comes last, after the Common block and all scalar fields.
    cur.insertAfter("Attributes", attributes);

    documentProcessingCompleteCur.insertAfter("DocumentProcessingComplete", eventDataObject);

    cur.destroy();
    documentProcessingCompleteCur.destroy();

    return documentProcessingComplete;
  }
  
  @Override
  public Object getCloudEventData(Object... eventData) throws Exception {
    BizDocEnvelope env = (BizDocEnvelope) eventData[0];
    String error = EdaUtils.getErrorStringFromErrorSet(env.getErrorSet());
    // Severity starts from the mapping of the system status and is only overridden when an error
    // string is returned.
    AlertConstants.Severity severity = EdaUtils.getSeverityForSystemStatus(env.getSystemStatus());
    String contentParam = env.getSystemStatus();

    // With errors the severity is forced to Error; e.g. status DONE and errors E1 give ", system
    // status DONE and errors E1", and without errors the text is " and system status DONE". The
    // replacement below runs on the whole formatted text, so POLLABLE inside an error string is
    // replaced too.
    if (error != null) {
        severity = AlertConstants.Severity.Error;
        contentParam = String.format(", system status %s and errors %s", contentParam, error);
    } else {
        contentParam = String.format(" and system status %s", contentParam);
    }
    
    /*
    * Replace POLLABLE in the content param text with NOT DELIVERED
    */
    contentParam = contentParam.replaceAll("POLLABLE", "NOT DELIVERED");
    
    // Content parameters are the document type name, the user status, then the status sentence;
    // the context links to the internal document id.
    final ISNotificationBuilder builderObject = ISNotificationBuilder
 		    .forEventType(this.getEventType())
 		    .withCategory("transactions")
 		    .withSeverity(severity)
 		    .withSubjectParam(env.getDocType().getName())
 		    .withContentParam(env.getDocType().getName(), env.getUserStatus(), contentParam)
 		    .withContext("transactions", env.getInternalId());
      return builderObject.build();
  }  
  
}
