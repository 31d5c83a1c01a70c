// Stand-in for the integration server's HttpHeader: status line and fields of an HTTP request or response.
package com.wm.net;

import java.util.Map;
import java.util.TreeMap;

public class HttpHeader {
    private int status;
    private String reason;
    /** Field names compare without regard to case, as in HTTP. */
    private final Map<String, String> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public synchronized void setResponse(int status, String reason) {
        this.status = status;
        this.reason = reason;
    }

    public synchronized void setField(String name, String value) {
        fields.put(name, value);
    }

    public synchronized String getFieldValue(String name) {
        return fields.get(name);
    }
}
