package com.wm.app.tn.stats;

import java.util.Objects;

/**
 * The key of a statistics entry: an id (channel, URI, operation or service name) and a status,
 * with the type, scope and protocol reported as labels. Two keys are equal when their id and
 * status are equal; type, scope and protocol are not part of the key.
 */
public class StatAttributes {

    private final String id;
    private final String status;
    private String type;
    private String scope;
    private String protocol;

    public StatAttributes(String id, String status) {
        this.id = id;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getProtocol() {
        return protocol;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof StatAttributes))
            return false;
        StatAttributes other = (StatAttributes) o;
        return Objects.equals(id, other.id) && Objects.equals(status, other.status);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, status);
    }
}
