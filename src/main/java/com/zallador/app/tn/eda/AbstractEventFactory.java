package com.zallador.app.tn.eda;

import com.wm.app.tn.err.SystemLog2;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Abstract service EventFactory is the parent service of all event producers.
 * An EventProducer service uses this class to generate Guaranteed Integration
 * Server Events based on a particular EventType.
 * 
 */
public abstract class AbstractEventFactory {

  private static Map<EventTypes, AbstractEventFactory> eventTypesPool = new HashMap<>();

  /**
   * Base class factory to create the EventType objects based on the specific
   * subscribed EventTypes.
   * 
   * @param eventType
   *          abstract event type
   * @return abstractEventType
   */
  public static synchronized AbstractEventFactory createFactory(EventTypes eventType) {
    try {
      if (!eventTypesPool.containsKey(eventType)) {
        eventTypesPool.put(eventType, EventTypes.getClazz(eventType).newInstance());
      }
      return eventTypesPool.get(eventType);
    } catch (InstantiationException e) {
      SystemLog2.logError(e.getLocalizedMessage());
    } catch (IllegalAccessException e) {
      SystemLog2.logError(e.getLocalizedMessage());
    } catch (ClassNotFoundException e) {
      SystemLog2.logError(e.getLocalizedMessage());
    }
    return null;
  }
  
  /**
   * Gets the EventType of this factory. 
   * 
   * @return EventType
   */
  public abstract EventTypes getEventType();

  /**
   * Gets the Document object with the specified event data.
   * 
   * @param objects
   * @return Object
   * @throws Exception
   */
  public abstract Object getEventData(Object... objects) throws Exception;
  
  /**
   * Gets the CloudEvent object.
   * 
   * @param objects
   * @return Object
   * @throws Exception
   */
  public abstract Object getCloudEventData(Object... objects) throws Exception;
  
  
  /**
   * Returns the endpoint URIs for the EventType.
   * <p>
   * By default, this is null. A particular EventType can return a set of
   * endpoint URIs by overriding this method. This will return all the endpoint
   * URIs
   * 
   * @return EndPoint URIs.
   */
  public String[] getEndPointUris() {
    return null;
  }
  
  /**
   * Returns the DocumentType name for the EventType.
   * <p>
   * By default, this is null. A particular EventType can return a
   * DocumentType name by overriding this method.
   * 
   * @return DocumentType name.
   */
  public String getDocumentTypeName() {
    return null;
  }
  
  /**
   * Encodes the event field data by escaping XML special characters.
   * <p>
   * For example, this will encode a String document ID.
   * 
   * @param field
   * @return Encoded String.
   */
  public String encodeEventFieldData(String field) {
    return StringEscapeUtils.escapeXml(field);
  }
  
}
