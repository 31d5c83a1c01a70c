// Stand-in for the integration server's UserManager: an in-memory store of users and their groups.
package com.wm.app.b2b.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserManager {
    private static final Map<String, User> users = new ConcurrentHashMap<>();

    static {
        // The server's built-in administrator.
        addUser("Administrator", User.ADMIN_GROUP);
    }

    /** Returns the user of that name, or null. */
    public static User getUser(String name) {
        return name == null ? null : users.get(name);
    }

    /** Adds a user, or replaces the one of the same name, with the given groups. */
    public static User addUser(String name, String... groups) {
        User u = new User(name, groups);
        users.put(name, u);
        return u;
    }

    /** Returns false when there was no such user. */
    public static boolean deleteUser(String name) {
        return name != null && users.remove(name) != null;
    }
}
