/*
 * Shared constants for the eventing code. The string fields are the key names written into IData
 * event payloads and the JVM system property names that switch publishing on. Two maps give each
 * event type that can go to the cloud a category label, and a third groups system status strings
 * by alert Severity. EdaUtils reads the property names and the maps, and the event factories use
 * the field keys when they build payloads.
 */
package com.zallador.app.tn.eda;

import com.zallador.is.alert.AlertConstants.Severity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EdaConstants {

    /**
     * The string values, not the constant names, are the keys that appear in emitted payloads.
     * Changing a value renames that field for every consumer; for example,
     * EnqueuedDocumentEventType writes FLD_TIMESTAMP, FLD_DOCID and FLD_QUEUENAME.
     */
    public static final String FLD_COMMON = "Common";
    public static final String FLD_TIMESTAMP = "Timestamp";
    public static final String FLD_EVENT_TIMESTAMP = "EventTimestamp";
    /**
     * Holds the same key string as FLD_INTERNALDOCUMENTID, so both constants address one field.
     */
    public static final String FLD_DOCID = "InternalDocumentID";
    public static final String FLD_EMAILTO = "EmailTo";
    public static final String FLD_PERSISTED = "Persisted";
    public static final String FLD_LASTMODIFIED = "LastModified";
    public static final String FLD_TYPEID = "TypeID";
    public static final String FLD_DOCUMENTID = "DocumentID";
    public static final String FLD_SENDERID = "SenderID";
    public static final String FLD_RECEIVERID = "ReceiverID";
    public static final String FLD_GROUPID = "GroupID";
    public static final String FLD_CONVERSATIONID = "ConversationID";
    public static final String FLD_USERSTATUS = "UserStatus";
    public static final String FLD_SYSTEMSTATUS = "SystemStatus";
    public static final String FLD_ATTRIBUTES = "Attributes";
    public static final String FLD_LARGEDOCUMENT = "LargeDocument";
    public static final String FLD_ORIGINALSENDERID = "OriginalSenderID";
    public static final String FLD_ORIGINALRECEIVERID = "OriginalReceiverID";
    public static final String FLD_REPEATNUM = "RepeatNum";
    public static final String FLD_ROUTINGTYPE = "RoutingType";
    public static final String FLD_QUEUENAME = "QueueName";
    public static final String FLD_FROMDOC = "fromDoc";
    public static final String FLD_TODOC = "toDoc";
    public static final String FLD_RELATIONSHIP = "Relationship";
    public static final String FLD_RULENAME = "RuleName";
    public static final String FLD_ACTION = "action";
    public static final String FLD_ROUTINGACTIONS = "RoutingActions";
    public static final String FLD_PROTOCOL = "Protocol";

    /**
     * "JobID" and "JobId" differ only in the case of the last letter, so they name separate keys
     * wherever keys are matched exactly.
     */
    public static final String FLD_JOBID = "JobID";	
	public static final String FLD_JOBID_1 = "JobId";
    public static final String FLD_HELD = "Held";
    public static final String FLD_CHANGEDSYSTEMSTATUS = "ChangedSystemStatus";
    public static final String FLD_CHANGEDUSERSTATUS = "ChangedUserStatus";

    public static final String FLD_SUCCESS = "Success";
    public static final String FLD_ERRORS = "Errors";

    public static final String FLD_INTERNALDOCUMENTID = "InternalDocumentID";

    public static final String FLD_TASKID = "TaskID";
    public static final String FLD_SERVERID = "ServerID";
    public static final String FLD_TTW = "Ttw";
    public static final String FLD_RETRIES = "Retries";
    public static final String FLD_RETRYLIMIT = "RetryLimit";
    public static final String FLD_TIMECREATED = "TimeCreated";
    public static final String FLD_TIMEUPDATED = "TimeUpdated";
    public static final String FLD_TRANSPORTTIME = "TransportTime";
    public static final String FLD_TRANSPORTSTATUS = "TransportStatus";
    public static final String FLD_TRANSPORTSTATUSMEG = "TransportStatusMsg";
    public static final String FLD_SERVICENAME = "ServiceName";
    public static final String FLD_DELIVERYTYPE = "DeliveryType";
    public static final String FLD_BATCH = "Batch";
    public static final String FLD_IMMEDIATE = "Immediate";
    public static final String FLD_INVOKETYPE = "InvokeType";
    public static final String FLD_TASKACTIONSTATUS = "TaskActionStatus";
    public static final String FLD_REASSIGN = "Reassign";
    public static final String FLD_REASSIGNTARGET = "ReassignTarget";
    public static final String FLD_RESTART = "Restart";
    public static final String FLD_REMOVE = "Remove";
    public static final String FLD_STOP = "Stop";

    public static final String FLD_STATUS = "Status";

    public static final String FLD_ID = "Id";
    public static final String FLD_NAME = "Name";
    public static final String FLD_VALUE = "Value";
    public static final String FLD_ATTRIBUTE = "Attribute";
    
    //EDA Event Constants
    public static final String PROP_EVENTS_DEFAULT_VALUE = "false";
    /**
     * EdaUtils reads these through Boolean.getBoolean, so a flag is on only when the property is
     * set to the text "true" in any case. An absent property behaves like the "false" default
     * above.
     */
    public static final String PROP_EVENTS_TRANSACTIONS="tn.eda.events.transactions";
    public static final String PROP_EVENTS_COMPLETED_TRANSACTIONS="tn.eda.events.completedTransactions";
    public static final String PROP_EVENTS_DELIVERY_TASKS="tn.eda.events.deliveryTasks";
    public static final String PROP_EVENTS_SERVICE_EXECUTION_TASKS="tn.eda.events.serviceExecutionTasks";
    public static final String PROP_EVENTS_USER_INITIATED="tn.eda.events.userInitiatedTasks";
    public static final String PROP_EMITTABLE_DOCUMENT_ATTRIBUTE_FILTER="tn.eda.events.emittableDocumentAttributeNameFilter";

    /**
     * Labels here are matched against the comma-separated property
     * b2b.notification.transactions.categories.enabled in EdaUtils.isEventEnabledOnCloud. A value
     * of "Document persisted,Validation error" enables DocumentPersistedEventType and
     * ValidationEventType. The split does not trim, so with "Document persisted, Validation error"
     * only the first label matches. Event types missing from both cloud maps are never enabled on
     * the cloud.
     */
    public static Map<EventTypes,String> TRANSACTIONS_EVENTS_CLOUD_MAP = new HashMap<EventTypes,String>() {{
        put(EventTypes.RoutingRuleSelectedEventType, "Processing rule selected");
        put(EventTypes.DocumentPersistedEventType, "Document persisted");
        put(EventTypes.SystemStatusChangedEventType, "System status changed");
        put(EventTypes.UserStatusChangedEventType, "User status changed");
        put(EventTypes.ValidationEventType, "Validation error");
        put(EventTypes.AlertEmailEventType, "Email alert triggered");
        put(EventTypes.DocumentProcessingCompleteEventType, "Document processing completed");
        put(EventTypes.ServiceInvokeEventType, "Integration invocation");
    }};
    /**
     * Same matching as above, but against b2b.notification.delivery.categories.enabled. A label
     * must be copied exactly, including case and inner spaces such as "Immediate delivery
     * completed".
     */
    public static Map<EventTypes,String> DELIVERY_EVENTS_CLOUD_MAP = new HashMap<EventTypes,String>() {{
        put(EventTypes.EnqueuedDocumentEventType, "Document enqueued");
        put(EventTypes.StartDeliveryEventType, "Processing task");
        put(EventTypes.SendDocumentEventType, "Document sent");
        put(EventTypes.ImmediateDeliveryCompleteEventType, "Immediate delivery completed");
        put(EventTypes.BatchDeliveryCompleteEventType, "Batch delivery completed");
        put(EventTypes.TaskExecutionFailedEventType, "Failed task");
    }};

    /**
     * EnqueuedDocumentEventType uses this both as the notification category and as the context
     * name next to the document internal id.
     */
    public static final String CATEGORY_TRANSACTION = "transactions";

    /**
     * The two sets share no status, so getSeverityForSystemStatus finds at most one severity
     * whatever the HashMap iteration order. Lookups are exact and case-sensitive: "DONE" gives
     * Information, "DONE W/ ERRORS" gives Error, and "done" or any unlisted status gives null.
     */
    public static Map<Severity, Set<String>> SEVERITY_SYSTEM_STATUS_MAP = new HashMap<Severity, Set<String>>() {{
        put(Severity.Information, new HashSet<>(Arrays.asList("NEW","QUEUED","RESUBMITTING","REPROCESSING","DONE","ACCEPTED","RESUBMITTED","REPROCESSED","NOT ROUTED")));
        put(Severity.Error, new HashSet<>(Arrays.asList("DONE W/ ERRORS","ACCEPTED W/ ERRORS","RESUBMITTED W/ ERROR","REPROCESSED W/ ERROR","ABORTED","POLLABLE")));
    }};
}
