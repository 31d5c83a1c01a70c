// Stand-in for the integration server's JournalLogger: the server log's level and its component registry.
package com.wm.util;

public class JournalLogger {
    /** The stand-in's journal writes product and facility numbers as given, so registering records nothing. */
    public static void registerComponent(String component, String description) {
    }

    public static void registerFacility(String component, String facility, String description) {
    }

    /** The one level of the stand-in's logs: Debug's (Debug.setLevel). */
    public static int getLevel() {
        return Debug.level;
    }
}
