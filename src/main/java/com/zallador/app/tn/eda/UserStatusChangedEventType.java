/*
 * Builds the two payloads for a user status change on a document, both reading args[0] as the
 * internal document id and args[1] as the new status. getEventData nests a timestamp, the id and
 * the encoded status in an IData under "UserStatusChanged", while getCloudEventData builds an
 * Information-severity notification in the "transactions" category.
 */
package com.zallador.app.tn.eda;

import com.zallador.is.alert.AlertConstants;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.sql.Timestamp;

/**
 * This class captures metadata and implementation details of the
 * “User Status Changed” event type. This event is published when the user has
 * changed the status of a doc.
 * 
 */
public final class UserStatusChangedEventType extends AbstractEventFactory {

  @Override
  public EventTypes getEventType() {
    return EventTypes.UserStatusChangedEventType;
  }

  @Override
  public Object getEventData(final Object... args) {
    final IData userStatusChanged = IDataFactory.create();
    final IDataCursor userStatusChangedCur = userStatusChanged.getCursor();
    final IData eventDataObject = IDataFactory.create();
    IDataCursor cur = eventDataObject.getCursor();
    cur.insertAfter("Timestamp", new Timestamp(System.currentTimeMillis()));
    cur.insertAfter("InternalDocumentID", args[0]);
    // String.valueOf turns a null status into the text "null" rather than failing, and that text
    // is what gets encoded.
    cur.insertAfter("ChangedUserStatus", encodeEventFieldData(String.valueOf(args[1])));
    userStatusChangedCur.insertAfter("UserStatusChanged", eventDataObject);
    // Only the cursors are destroyed here; the IData objects they walked stay valid and are
    // returned.
    cur.destroy();
    userStatusChangedCur.destroy();
    return userStatusChanged;
  }

  @Override
  public Object getCloudEventData(final Object... args) throws Exception {
    // The cast of args[0] to String throws ClassCastException for a non-String id, although
    // getEventData stores the same value uncast.
    return ISNotificationBuilder.forEventType(this.getEventType())
        .withCategory("transactions")
        .withSeverity(AlertConstants.Severity.Information)
        .withSubjectParam()
        .withContentParam(String.valueOf(args[1]))
        .withContext("transactions", (String) args[0])
        .build();
  }

}
