// Stand-in for the integration server's Server: the server's home directory and run state.
package com.wm.app.b2b.server;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

public class Server {
    private static volatile File homeDir;
    private static volatile boolean running;
    private static final Resources resources = new Resources();

    /**
     * The server home: the one set, else the system property watt.server.home, else the working
     * directory.
     */
    public static File getHomeDir() {
        File h = homeDir;
        if (h != null) {
            return h;
        }
        return new File(System.getProperty("watt.server.home", System.getProperty("user.dir")));
    }

    public static void setHomeDir(File dir) {
        homeDir = dir;
    }

    /** True once the server has started, until it stops. */
    public static boolean isRunning() {
        return running;
    }

    public static void setRunning(boolean isRunning) {
        running = isRunning;
    }

    /** The stand-in is a plain server, never a microservices container. */
    public static boolean isMicroservicesContainer() {
        return false;
    }

    public static Resources getResources() {
        return resources;
    }

    /** The throwable with its stack trace, as text. */
    public static String getErrorText(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        if (t != null) {
            t.printStackTrace(pw);
        }
        pw.flush();
        return sw.toString();
    }
}
