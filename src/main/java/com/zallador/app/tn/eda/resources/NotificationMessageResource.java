/*
 * Being the bundle without a locale suffix, this class is the fallback that ResourceBundle lookup
 * ends at for the base name when no locale-specific NotificationMessageResource_xx class supplies
 * a key. Every SUBJECT_ row has a matching CONTENT_ row, and StartDeliveryEventType also has a
 * _Queue pair for the delivery of a whole queue. The {n} markers are argument slots filled by
 * index, not by position in the sentence: CONTENT_StartDeliveryEventType shows {1} before {0}, so
 * a translated text must keep what each index stands for while it may reorder them freely.
 */
package com.zallador.app.tn.eda.resources;

import java.util.ListResourceBundle;

/**
 * This is an extension of java.util.ListResourceBundle which holds the
 * localizable subjects and contents of the cloud event notifications, under the keys
 * "SUBJECT_" and "CONTENT_" followed by the event type's name.
 * @see java.util.ListResourceBundle
 */
public class NotificationMessageResource extends ListResourceBundle {
    /**
     * Get the contents of this localized text bundle
     * @return Object[][] contents
     */
     @Override
     public Object[][] getContents() {
        // Returns the shared static table itself, not a copy. ListResourceBundle builds its key
        // lookup from these rows, so each row must be a pair whose first element is a non-null
        // String key and whose second is the text.
        return contents;
     }

    /** The localized messages */
     static final Object contents[][] = {
        { "SUBJECT_AlertEmailEventType", "Email alert triggered" },
        { "CONTENT_AlertEmailEventType", "An email alert was sent to {0}." },
        { "SUBJECT_BatchDeliveryCompleteEventType", "Batch delivery completed" },
        { "CONTENT_BatchDeliveryCompleteEventType", "Batch delivery of document {0} completed." },
        { "SUBJECT_DocumentAttributeAddedEventType", "Attribute {0} added to a {1} document" },
        { "CONTENT_DocumentAttributeAddedEventType", "Attribute {0} with value {1} was added to the {2} document from sender {3} to receiver {4}." },
        { "SUBJECT_DocumentPersistedEventType", "{0} document persisted" },
        { "CONTENT_DocumentPersistedEventType", "Saving the {0} document ended in {1}." },
        { "SUBJECT_DocumentProcessingCompleteEventType", "{0} document processing completed" },
        { "CONTENT_DocumentProcessingCompleteEventType", "Processing of the {0} document completed with user status {1}{2}." },
        { "SUBJECT_EnqueuedDocumentEventType", "{0} document enqueued" },
        { "CONTENT_EnqueuedDocumentEventType", "The {0} document was added to queue {1}." },
        { "SUBJECT_ImmediateDeliveryCompleteEventType", "{0} document delivered" },
        { "CONTENT_ImmediateDeliveryCompleteEventType", "Immediate delivery of the {0} document completed with user status {1} and system status {2}." },
        { "SUBJECT_RoutingRuleSelectedEventType", "Processing rule {0} selected" },
        { "CONTENT_RoutingRuleSelectedEventType", "Processing rule {0} was selected for the document." },
        { "SUBJECT_SendDocumentEventType", "Document sent" },
        { "CONTENT_SendDocumentEventType", "The document was sent with {0}." },
        { "SUBJECT_ServiceInvokeEventType", "Integration invoked" },
        { "CONTENT_ServiceInvokeEventType", "An integration was invoked for the {0} document{1}." },
        { "SUBJECT_StartDeliveryEventType", "Processing task started" },
        { "CONTENT_StartDeliveryEventType", "Task {1} started for the {0} document." },
        { "SUBJECT_StartDeliveryEventType_Queue", "Queue delivery started" },
        { "CONTENT_StartDeliveryEventType_Queue", "Delivery of the documents in queue {0} started." },
        { "SUBJECT_SystemStatusChangedEventType", "System status changed" },
        { "CONTENT_SystemStatusChangedEventType", "The system status of the document changed to {0}." },
        { "SUBJECT_TaskExecutionFailedEventType", "Task failed" },
        { "CONTENT_TaskExecutionFailedEventType", "The task for the {0} document failed: {1}" },
        { "SUBJECT_UserStatusChangedEventType", "User status changed" },
        { "CONTENT_UserStatusChangedEventType", "The user status of the document changed to {0}." },
        { "SUBJECT_ValidationEventType", "Validation ended with {0}" },
        { "CONTENT_ValidationEventType", "Validation of the document ended with {0} {1}" },
        { "SUBJECT_VerificationEventType", "Verification ended with {0}" },
        { "CONTENT_VerificationEventType", "Verification of the document ended with {0} {1}" },
    };
}
