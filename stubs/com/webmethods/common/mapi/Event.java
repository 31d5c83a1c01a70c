// Stand-in for the monitoring API's Event: a typed, timed event with string attributes.
package com.webmethods.common.mapi;

import java.util.Map;

public interface Event {
    String getEventType();

    /** Milliseconds since the epoch. */
    long getTime();

    Map getAttributes();
}
