package com.zallador.app.tn.eda;

import com.wm.app.b2b.server.Server;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.manage.ServerManager;

/**
 * This is the client for the Integration Server EDA service generator.
 * 
 */
public class EDAClientInterface {

  /**
   * Publishes the event of the given EventType with the publisher that fits the
   * installation mode.
   * 
   * @param eventTypeImpl
   *          EDA EventType
   * @param clientContextData
   *          optional client data
   */
  public static void publish(AbstractEventFactory eventTypeImpl, Object... clientContextData) {
    switch (ServerManager.getInstallationMode()) {
      case DEFAULT: {
        if (Server.isMicroservicesContainer()) {
          SystemLog2.logDebug(2, 27207);
          return;
        }
        IEventPublisher publisher = new ISEventPublisher();
        try {
          publisher.publish(eventTypeImpl, clientContextData);
        } catch (Exception e) {
          SystemLog2.logError(SystemLog2.serverFormat(2, 2020), e);
        }
        break;
      }
      case CLOUD: {
          IEventPublisher publisher = new ISNotificationPublisher();
          try {
              publisher.publish(eventTypeImpl, clientContextData);
          } catch (Exception e) {
              SystemLog2.logError(SystemLog2.serverFormat(2, 2020), e);
          }
          break;
      }
      default: {
        // do nothing
        break;
      }
    }    
  }  
}
