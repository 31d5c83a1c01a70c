// Stand-in for the integration server's ServerAPI: the server's name and its error log.
package com.wm.app.b2b.server;

import java.net.InetAddress;

public class ServerAPI {
    private static volatile String serverName;

    /** The local host's name, "localhost" when it can't be resolved. */
    public static String getServerName() {
        String n = serverName;
        if (n == null) {
            try {
                n = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                n = "localhost";
            }
            serverName = n;
        }
        return n;
    }

    /** Writes the throwable and its stack trace to the server log. */
    public static void logError(Throwable t) {
        JournalLog.getHandler().write("[ERROR] " + Server.getErrorText(t).stripTrailing());
    }
}
