/*
 * Static helpers that decide from JVM system properties which events are published, both as server
 * events and as cloud notifications. They also map system statuses to alert severities and turn
 * IData and error sets into strings for event payloads. Every check reads its property on each
 * call, so a changed property takes effect on the next call.
 */
package com.zallador.app.tn.eda;

import com.zallador.is.alert.AlertConstants.Severity;
import com.webmethods.sc.StringUtils;
import com.wm.app.tn.doc.BizDocErrorSet;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.EXMLExceptionParser;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.coder.IDataJSONCoder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class EdaUtils {

    /**
     * Boolean.getBoolean returns true only for the text "true" in any case; a missing property or
     * any other value gives false. The four flags below behave the same way.
     */
    public static boolean isTransactionEventsPublishable() {
        return  Boolean.getBoolean(EdaConstants.PROP_EVENTS_TRANSACTIONS);
    }

    public static boolean isTransactionCompleteEventsPublishable() {
        return  Boolean.getBoolean(EdaConstants.PROP_EVENTS_COMPLETED_TRANSACTIONS);
    }

    public static boolean isDeliveryTasksEventsPublishable() {
        return  Boolean.getBoolean(EdaConstants.PROP_EVENTS_DELIVERY_TASKS);
    }

    public static boolean isServiceExecutionTasksEventsPublishable() {
        return  Boolean.getBoolean(EdaConstants.PROP_EVENTS_SERVICE_EXECUTION_TASKS);
    }

    public static boolean isUserInitiatedEventsPublishable() {
        return  Boolean.getBoolean(EdaConstants.PROP_EVENTS_USER_INITIATED);
    }

    /**
     * An event type passes if either cloud map holds it and the matching property lists its label
     * exactly. The transaction map is tried first, and a miss there still falls through to the
     * delivery map. The property is split on commas with no trimming, so "Document sent, Failed
     * task" enables SendDocumentEventType but not TaskExecutionFailedEventType.
     */
    public  static boolean isEventEnabledOnCloud(EventTypes eventType) {
        if(EdaConstants.TRANSACTIONS_EVENTS_CLOUD_MAP.containsKey(eventType)) {
            String t = EdaConstants.TRANSACTIONS_EVENTS_CLOUD_MAP.get(eventType);
            String ext = System.getProperty("b2b.notification.transactions.categories.enabled");
            // The nonNull guard makes an unset property mean disabled instead of throwing on
            // split.
            if(Objects.nonNull(ext) && Arrays.asList(ext.split(",")).contains(t))
                return  true;
        }
        if(EdaConstants.DELIVERY_EVENTS_CLOUD_MAP.containsKey(eventType)) {
            String d = EdaConstants.DELIVERY_EVENTS_CLOUD_MAP.get(eventType);
            String ext = System.getProperty("b2b.notification.delivery.categories.enabled");
            if(Objects.nonNull(ext) && Arrays.asList(ext.split(",")).contains(d))
                return  true;
        }
        return false;
    }

    public static boolean isSeverityEnabled(Severity severity) {
        String ext = System.getProperty("b2b.notification.severities.enabled");
        // Compares the enum constant name, for example "Error", so the property entries must match
        // that name and its case.
        if(Objects.nonNull(ext) &&  Arrays.asList(ext.split(",")).contains(severity.name())) {
            return  true;
        }
        return  false;
    }

    /**
     * Returns the first severity whose status set contains the given status. It returns null for
     * null or unlisted statuses, so callers must handle a missing severity.
     */
    public static Severity getSeverityForSystemStatus(final String status) {
        return EdaConstants.SEVERITY_SYSTEM_STATUS_MAP.
                entrySet().
                stream().
                filter(element -> element.getValue().contains(status)).
                map(Map.Entry::getKey).
                findFirst().
                orElse(null);
    }


    /**
     * Encodes compact JSON with dates in ISO 8601 and UTF-8 bytes, then decodes those bytes with
     * the same charset so non-ASCII text survives. Encoding failures surface as exceptions to the
     * caller.
     */
    public static String getIDataToJsonString(IData data) throws Exception{
        IDataJSONCoder jsonCoder = new IDataJSONCoder();
        jsonCoder.setPrettyPrint(false);
        jsonCoder.setDateEncoding("ISO8601");
        jsonCoder.setEncoding(IDataJSONCoder.JSON_ENCODING.valueOf("UTF8"));
        ByteArrayOutputStream encodedStream = new ByteArrayOutputStream();
        jsonCoder.encode(encodedStream, data);
        return  new String(encodedStream.toByteArray(), "UTF8");
    }

    /**
     * Walks every key in the error set and keeps only entries whose entry type is 0, formatting
     * each with activityLogEntryToString. It joins the results with newlines and returns null
     * rather than an empty string when nothing is kept.
     */
    public static String getErrorStringFromErrorSet(BizDocErrorSet errorSet) {
        List<String> errorList = new ArrayList<String>();
        IDataCursor cur = errorSet.getCursor();
        while (cur.next()) {
            ActivityLogEntry[] errs = errorSet.getErrors(cur.getKey());
            if ((errs != null) && (errs.length > 0)) {
                errorList.addAll(Arrays.stream(errs).filter(error -> error.getEntryType() == 0)
                        .map(item -> EdaUtils.activityLogEntryToString(item))
                        .collect(Collectors.toList()));
            }
        }
        cur.destroy();

        return (errorList != null && !errorList.isEmpty()) ?
                errorList.stream().collect(Collectors.joining("\n")) : null;
    }

    /**
     * Formats an entry as "(entryClass) " followed by its message, falling back to the brief
     * message when the full one is empty. An <EXMLException> block is replaced by parser items 0
     * and 2 joined by a space, and any text after the closing tag is dropped. For example,
     * "Failed: <EXMLException>…</EXMLException> tail" becomes "(cls) Failed: item0 item2". When
     * the parser returns fewer than three items, only "(cls) Failed: " remains.
     */
    private static String activityLogEntryToString(ActivityLogEntry entry) {


        if (entry == null) return null;

        StringBuilder builder = new StringBuilder("(").append(entry.getEntryClass()).append(") ");

        String fullMessage = entry.getFullMessage();
        if (!StringUtils.isNotEmpty(fullMessage)) {
            // Default to brief message
            fullMessage = entry.getBriefMessage();
        }

        int start = fullMessage.indexOf("<EXMLException>");
        if (start == -1) {
            return builder.append(fullMessage).toString();
        }

        int end = fullMessage.indexOf("</EXMLException>");
        builder.append(fullMessage.substring(0, start));

        String[] messagesItems = EXMLExceptionParser.processMessage(fullMessage.substring(start + "<EXMLException>".length(),
                end));

        if (messagesItems != null && messagesItems.length > 2) {
            builder.append(messagesItems[0])
                    .append(" ")
                    .append(messagesItems[2]);
        }

        return builder.toString();
    }
}
