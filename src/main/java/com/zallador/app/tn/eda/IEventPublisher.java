package com.zallador.app.tn.eda;

/**
 * Publishes the event that an event factory builds from the caller's arguments.
 */
public interface IEventPublisher {

	void publish(AbstractEventFactory eventType, Object... objects) throws Exception;
}
