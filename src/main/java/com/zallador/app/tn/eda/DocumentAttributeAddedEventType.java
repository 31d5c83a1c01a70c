/*
 * Produces the event raised when an attribute is added to a business document, from positional
 * arguments: the envelope, the attribute definition and, for getEventData only, an event
 * timestamp. Both shapes share getAttributeValue, which packs the attribute's Id and typed value.
 * The IData shape nests that value with envelope data under DocumentAttributeAdded. The
 * notification shape turns it into a JSON string via EdaUtils and names the attribute and document
 * type in subject and content.
 */
package com.zallador.app.tn.eda;

import com.zallador.is.alert.AlertConstants;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.sql.Timestamp;
import java.text.ParseException;

public final class DocumentAttributeAddedEventType extends AbstractEventFactory {

  @Override
  public EventTypes getEventType() {
    return EventTypes.DocumentAttributeAddedEventType;
  }

  /**
   * Returns the DocumentAttributeAddedEventType event data for Guaranteed
   * Integration Server Events
   */
  @Override
  public Object getEventData(Object... object) throws Exception {
    BizDocEnvelope env = (BizDocEnvelope) object[0];
    BizDocAttribute attr = (BizDocAttribute) object[1];
    // The event timestamp is kept separate from the envelope's own timestamp, which goes into the
    // Common block.
    Timestamp eventTimestamp = (Timestamp)object[2];
    
    IData documentAttributeAdded = IDataFactory.create();
    IDataCursor documentAttributeAddedCur = documentAttributeAdded.getCursor();

    IData eventDataObject = IDataFactory.create();
    IDataCursor cur = eventDataObject.getCursor();

    IData common = IDataFactory.create();
    IDataCursor commonCur = common.getCursor();

    commonCur.insertAfter("Timestamp", env.getTimestamp());
    commonCur.insertAfter("InternalDocumentID", env.getInternalId());
    cur.insertAfter("Common", common);
    commonCur.destroy();

    cur.insertAfter("SenderID", env.getSenderId());
    cur.insertAfter("ReceiverID", env.getReceiverId());
    cur.insertAfter("EventTimestamp", eventTimestamp);
    cur.insertAfter("Attribute", getAttributeValue(env, attr, attr.getName()));
    
    documentAttributeAddedCur.insertAfter("DocumentAttributeAdded", eventDataObject);

    cur.destroy();
    documentAttributeAddedCur.destroy();

    return documentAttributeAdded;
  }
  
  @Override
  public Object getCloudEventData(Object... eventData) throws Exception {
    BizDocEnvelope env = (BizDocEnvelope) eventData[0];
    BizDocAttribute attr = (BizDocAttribute) eventData[1];
    String attributeValue = EdaUtils.getIDataToJsonString(getAttributeValue(env, attr, attr.getName()));
    
    // Content parameters go in this order: attribute name, its JSON value, document type name,
    // sender id, receiver id; the context links the notification to the internal document id.
    final ISNotificationBuilder builderObject = ISNotificationBuilder
	    .forEventType(this.getEventType())
	    .withCategory("transactions")
	    .withSeverity(AlertConstants.Severity.Information)
	    .withSubjectParam(attr.getName(), env.getDocType().getName())
	    .withContentParam(attr.getName(), attributeValue, env.getDocType().getName(), env.getSenderId(), env.getReceiverId())
	    .withContext("transactions", env.getInternalId());

    return builderObject.build();
  }
  
  /**
   * Writes the attribute's Id, then Value entries chosen by the first matching type check. List
   * types add one Value entry per element under the same key, in array order; e.g. a string list
   * {"a&b","c"} gives Id, Value "a&amp;b", Value "c". Strings are XML-escaped, while numbers and
   * dates are stored as returned. An empty list, or a type matching no check, leaves only Id.
   * Values are read from the envelope by attribName, which callers pass as the attribute's own
   * name.
   */
  private IData getAttributeValue(BizDocEnvelope env, BizDocAttribute attr, String attribName) throws ParseException {

	  IData attribute = IDataFactory.create();
	  IDataCursor attributeCur = attribute.getCursor();
	  
	  attributeCur.insertAfter("Id", attr.getId());
	  
      if (attr.isString()) {
        attributeCur.insertAfter("Value", encodeEventFieldData(env.getStringValue(attribName)));
      } else if (attr.isNumeric()) {
        attributeCur.insertAfter("Value", env.getNumberValue(attribName));
      } else if (attr.isDate()) {
        attributeCur.insertAfter("Value", env.getDateValue(attribName));
      } else if (attr.isStringList()) {
        String[] stringValues = env.getStringListValue(attribName);
        for (String sValue: stringValues) {
          attributeCur.insertAfter("Value", encodeEventFieldData(sValue));
        }
      } else if (attr.isNumberList()) {
        Double[] numberValues = env.getNumberListValue(attribName);
        for (Double nValue: numberValues) {
          attributeCur.insertAfter("Value", nValue);
        }
      } else if (attr.isDateList()) {
        Timestamp[] dateValues = env.getDateListValue(attribName);
        for (Timestamp dValue: dateValues) {
          attributeCur.insertAfter("Value", dValue);
        }
      }
      attributeCur.destroy();
      return attribute;
  }
}
