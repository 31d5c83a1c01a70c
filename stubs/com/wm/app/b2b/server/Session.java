// Stand-in for the integration server's Session: the user and the named values of one client session.
package com.wm.app.b2b.server;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class Session {
    private final String id = UUID.randomUUID().toString();
    private volatile User user;
    private final Map<String, Object> values = new HashMap<>();

    Session() {
    }

    public String getSessionID() {
        return id;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public synchronized Object get(String key) {
        return values.get(key);
    }

    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    /** The client's locale. Sessions of the stand-in come from no client, so they have none. */
    public Locale getLocale() {
        return null;
    }
}
