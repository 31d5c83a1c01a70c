// Stand-in for the integration server's User: a named account and the groups it belongs to.
package com.wm.app.b2b.server;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class User {
    /** Members of this group are administrators. */
    static final String ADMIN_GROUP = "Administrators";

    private final String name;
    private final Set<String> groups;

    User(String name, String[] groups) {
        this.name = name;
        this.groups = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(groups)));
    }

    public String getName() {
        return name;
    }

    /** The names of the groups the user belongs to, in the order given. */
    public String[] getGroups() {
        return groups.toArray(new String[0]);
    }

    public boolean isAdministrator() {
        return groups.contains(ADMIN_GROUP);
    }

    public String toString() {
        return name;
    }
}
