/*
 * Lists the event kinds the eventing code can raise, each with its qualified event type name: a
 * namespace in braces followed by a local name. ISEventPublisher places that name in the event
 * header's evt:Type. Each constant name also serves as a class name: getClazz loads the class of
 * the same simple name from this package. That way EnqueuedDocumentEventType resolves to the
 * factory class that builds its payloads.
 */
package com.zallador.app.tn.eda;

public enum EventTypes {
	RoutingRuleSelectedEventType("{http://namespaces.zallador.com/EDA/WebM/TN/1.0}RoutingRuleSelected"),
	DocumentPersistedEventType("{http://namespaces.zallador.com/EDA/WebM/TN/1.0}DocumentPersisted"),
	SystemStatusChangedEventType("{http://namespaces.zallador.com/EDA/WebM/TN/1.0}SystemStatusChanged"),
	UserStatusChangedEventType("{http://namespaces.zallador.com/EDA/WebM/TN/1.0}UserStatusChanged"),
	VerificationEventType("{http://namespaces.zallador.com/EDA/WebM/TN/1.0}Verification"),
	ValidationEventType("{http://namespaces.zallador.com/EDA/WebM/TN/1.0}Validation"),
	AlertEmailEventType("{http://namespaces.zallador.com/EDA/WebM/TN/1.0}AlertEmail"),
	QueueForPollingEventType("{http://namespaces.zallador.com/EDA/WebM/TN/1.0}QueueForPolling"),
	DocumentAttributeAddedEventType("{http://namespaces.zallador.com/EDA/WebM/TN/1.0}DocumentAttributeAdded"),
	DocumentProcessingCompleteEventType("{http://namespaces.zallador.com/EDA/WebM/TN/1.0}DocumentProcessingComplete"),
	EnqueuedDocumentEventType("{http://namespaces.zallador.com/EDA/WebM/TN/1.0}EnqueuedDocument"),
	StartDeliveryEventType("{http://namespaces.zallador.com/EDA/WebM/TN/1.0}StartDelivery"),
	SendDocumentEventType("{http://namespaces.zallador.com/EDA/WebM/TN/1.0}SendDocument"),
	ImmediateDeliveryCompleteEventType("{http://namespaces.zallador.com/EDA/WebM/TN/1.0}ImmediateDeliveryComplete"),
	BatchDeliveryCompleteEventType("{http://namespaces.zallador.com/EDA/WebM/TN/1.0}BatchDeliveryComplete"),
	ServiceInvokeEventType("{http://namespaces.zallador.com/EDA/WebM/TN/1.0}ServiceInvoke"),
	ReprocessDocumentEventType("{http://namespaces.zallador.com/EDA/WebM/TN/1.0}ReprocessDocument"),
	ResubmitDocumentEventType("{http://namespaces.zallador.com/EDA/WebM/TN/1.0}ResubmitDocument"),
	RelatedDocumentsEventType("{http://namespaces.zallador.com/EDA/WebM/TN/1.0}RelatedDocuments"),
	TaskActionEventType("{http://namespaces.zallador.com/EDA/WebM/TN/1.0}TaskAction"),
	TaskExecutionFailedEventType("{http://namespaces.zallador.com/EDA/WebM/TN/1.0}TaskExecutionFailed");
	
	/**
	 * Must match the package of the factory classes; renaming a constant or moving its class makes
	 * getClazz throw ClassNotFoundException.
	 */
	private static final String packageName = "com.zallador.app.tn.eda." ;
	private String eventType;
	
	private EventTypes(String eventType) {
		this.eventType = eventType;
	}
	
	public String getEventType() {
		return eventType;
	}
	
	/**
	 * The cast is unchecked because of erasure, so a loaded class that does not extend
	 * AbstractEventFactory is not rejected here but fails later, when it is used as a factory.
	 */
	public static Class<? extends AbstractEventFactory> getClazz(EventTypes eventType) throws ClassNotFoundException {
		return (Class<? extends AbstractEventFactory>) Class.forName(packageName + eventType.name());
	}

}
