/*
 * Builds the event emitted when a routing rule is chosen for a document; the internal id is the
 * first argument and the RoutingRule the second. getEventData records the rule name and the
 * actions the rule configures. getCloudEventData turns the rule name into an Information alert in
 * the transactions category.
 */
package com.zallador.app.tn.eda;

import com.zallador.is.alert.AlertConstants;
import com.wm.app.tn.route.RoutingRule;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.sql.Timestamp;

public final class RoutingRuleSelectedEventType extends AbstractEventFactory {

	@Override
	public EventTypes getEventType() {
		return EventTypes.RoutingRuleSelectedEventType;
	}

	@Override
	public Object getEventData(Object... objects) {
		IData routingRuleSelected = IDataFactory.create();
		IDataCursor routingRuleSelectedCur = routingRuleSelected.getCursor();
		IData eventDataObject = IDataFactory.create();
		IDataCursor cur = eventDataObject.getCursor();
		cur.insertAfter("Timestamp", new Timestamp(System.currentTimeMillis()));
		cur.insertAfter("InternalDocumentID", objects[0]);
		RoutingRule rule = (RoutingRule) objects[1];
		cur.insertAfter("RuleName", encodeEventFieldData(rule.getName()));
		// Each configured part of the rule adds one more entry under the same key, action, in a
		// fixed order. RoutingActions is attached only when at least one entry was added. For a
		// rule with a service name and a sendTo value, it holds action=execute.a.service and then
		// action=deliver.document.by.
		boolean isRoutingActionsAvailable = false;
		IData routingActions = IDataFactory.create();
		IDataCursor routingActionsCursor = routingActions.getCursor();
		if (null != rule.getServiceName()) {
			isRoutingActionsAvailable = true;
			routingActionsCursor.insertAfter("action", "execute.a.service");			
		}
		if (null != rule.getSendTo()) {
			isRoutingActionsAvailable = true;
			routingActionsCursor.insertAfter("action", "deliver.document.by");			
		}
		if (null != rule.getIntendedUserStatus()) {
			isRoutingActionsAvailable = true;
			routingActionsCursor.insertAfter("action", "change.user.status");			
		}
		if (null != rule.getAlertPartner()) {
			isRoutingActionsAvailable = true;
			routingActionsCursor.insertAfter("action", "alert.email");			
		}
		String[] responseMessage = rule.getResponseMessage();
		// A response message counts only as an array of exactly two non-null elements; a
		// one-element or partly null array adds no action.
		if (null != responseMessage && responseMessage.length == 2 && null != responseMessage[0]
				&& null != responseMessage[1]) {
			isRoutingActionsAvailable = true;
			routingActionsCursor.insertAfter("action", "respond.with");						
		}
		if (isRoutingActionsAvailable) {
			cur.insertAfter("RoutingActions", routingActions);
		}
		routingRuleSelectedCur.insertAfter("RoutingRuleSelected", eventDataObject);
		routingActionsCursor.destroy();
		cur.destroy();
		routingRuleSelectedCur.destroy();
		return routingRuleSelected;
	}

	@Override
	public Object getCloudEventData(Object... objects) throws Exception {
		// objects[0] is cast to String, so the internal id must be passed as a String for the
		// cloud form.
		RoutingRule rule = (RoutingRule) objects[1];
		return ISNotificationBuilder.forEventType(getEventType())
				.withCategory("transactions")
				.withSeverity(AlertConstants.Severity.Information)
				.withSubjectParam(rule.getName())
				.withContentParam(rule.getName())
				.withContext("transactions", (String)objects[0]).build();
	}
	
}
