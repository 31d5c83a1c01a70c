/*
 * Builds the payloads for a Verification event, where args[0] is the internal document id and
 * args[1] a List<String> of verification errors. getEventData returns an IData holding a
 * "Verification" record with timestamp, id, success flag and error array, and getCloudEventData
 * builds a "transactions" notification whose severity and wording come from whether that list is
 * empty. Both methods require the list to be non-null.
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
   * “Verification” event type.
   * 
   */
  public final class VerificationEventType extends AbstractEventFactory {

    @Override
    public EventTypes getEventType() {
      return EventTypes.VerificationEventType;
    }

    @Override
    public Object getEventData(final Object... args) {
      final IData verification = IDataFactory.create();
      final IDataCursor verificationCur = verification.getCursor();
      final IData eventDataObject = IDataFactory.create();
      IDataCursor cur = eventDataObject.getCursor();
      cur.insertAfter("Timestamp", new Timestamp(System.currentTimeMillis()));
      cur.insertAfter("InternalDocumentID", args[0]);
      List<String> errors = (List<String>) args[1];
      // The flag is true for an empty list and false once it holds one or more errors.
      cur.insertAfter("Success", (errors.size() < 1));
      // toArray gives an Object[] copy of the messages, so later changes to the list do not reach
      // the stored event.
      cur.insertAfter("Errors", errors.toArray());
      verificationCur.insertAfter("Verification", eventDataObject);
      cur.destroy();
      verificationCur.destroy();
      return verification;
    }

    @Override
    public Object getCloudEventData(final Object... args) throws Exception {
      List<String> errors = (List<String>) args[1];
      AlertConstants.Severity severity = AlertConstants.Severity.Information;
      String error = "";
      // Example: one error "x" switches severity to Error and sets error to "having error x"; with
      // none, severity stays Information and error stays empty.
      if(errors.size() > 0) {
        severity = AlertConstants.Severity.Error;
        error = "having error " + errors.stream().collect(Collectors.joining("\n"));
      }
      // Information maps to the lowercase success field name and Error to the lowercase errors
      // field name, and that word fills both the subject and the content.
      String statusMsg = AlertConstants.Severity.Information.equals(severity) ? EdaConstants.FLD_SUCCESS.toLowerCase()
          : EdaConstants.FLD_ERRORS.toLowerCase();

      // The id cast to String here fails for a non-String args[0], which getEventData would have
      // stored as is.
      return ISNotificationBuilder.forEventType(this.getEventType())
          .withCategory("transactions")
          .withSeverity(severity)
          .withSubjectParam(statusMsg)
          .withContentParam(statusMsg, error)
          .withContext("transactions", (String) args[0])
          .build();
    }

  }
