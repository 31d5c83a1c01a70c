/*
 * Builds Validation event payloads from args[0], the internal document id, and args[1], a
 * List<String> of error messages. getEventData nests a timestamp, the id, a success flag and the
 * errors as an array under "Validation"; getCloudEventData turns the same list into a severity, a
 * status word and an error text for a "transactions" notification. An empty list means success in
 * both.
 */
package com.zallador.app.tn.eda;

import com.zallador.is.alert.AlertConstants;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.sql.Timestamp;
import java.util.List;
import java.util.stream.Collectors;

/**
 * This class captures metadata and implementation details of the
 * “Validation” event type.
 * 
 */
public final class ValidationEventType extends AbstractEventFactory {

  @Override
  public EventTypes getEventType() {
    return EventTypes.ValidationEventType;
  }

  @Override
  public Object getEventData(final Object... args) {
    final IData validation = IDataFactory.create();
    final IDataCursor validationCur = validation.getCursor();
    final IData eventDataObject = IDataFactory.create();
    IDataCursor cur = eventDataObject.getCursor();
    cur.insertAfter("Timestamp", new Timestamp(System.currentTimeMillis()));
    cur.insertAfter("InternalDocumentID", args[0]);
    // Unchecked cast: a null list or one that is not a List fails at the size() call or here.
    List<String> errors = (List<String>) args[1];
    // Success is true only when the list is empty, e.g. zero errors gives true and one error gives
    // false.
    cur.insertAfter("Success", (errors.size() < 1));
    cur.insertAfter("Errors", errors.toArray());
    validationCur.insertAfter("Validation", eventDataObject);
    cur.destroy();
    validationCur.destroy();
    return validation;
  }

  @Override
  public Object getCloudEventData(final Object... args) throws Exception {
    List<String> errors = (List<String>) args[1];
    AlertConstants.Severity severity = AlertConstants.Severity.Information;
    String error = "";
    // Example: errors ["a", "b"] gives Error severity and error text "having error a\nb"; an empty
    // list keeps Information and an empty error text.
    if (errors.size() > 0) {
      severity = AlertConstants.Severity.Error;
      error = "having error " + errors.stream().collect(Collectors.joining("\n"));
    }
    // The status word depends only on the severity chosen above, so it is the lowercase success
    // field name exactly when there were no errors.
    String statusMsg = AlertConstants.Severity.Information.equals(severity) ? EdaConstants.FLD_SUCCESS.toLowerCase()
        : EdaConstants.FLD_ERRORS.toLowerCase();

    return ISNotificationBuilder.forEventType(this.getEventType())
        .withCategory("transactions")
        .withSeverity(severity)
        .withSubjectParam(statusMsg)
        .withContentParam(statusMsg, error)
        .withContext("transactions", (String) args[0])
        .build();
  }

}
