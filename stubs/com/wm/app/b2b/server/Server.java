// Stand-in for the integration server's Server: the server's home directory, run state and loaded packages.
package com.wm.app.b2b.server;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Server {
    private static volatile File homeDir;
    private static volatile boolean running;
    private static final Resources resources = new Resources();
    /** Package name to the class whose startup() and shutdown() start and stop it. */
    private static final Map<String, Class<?>> packages = new ConcurrentHashMap<>();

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

    /**
     * Loads a package: calls the public static startup() of its start class, kept for
     * unloadPackage. What startup() throws is thrown, and the package is then not loaded.
     */
    public static void loadPackage(String name, String startupClass) throws Exception {
        Class<?> c = Class.forName(startupClass);
        call(c, "startup");
        packages.put(name, c);
    }

    /** Unloads a package: calls the static shutdown() of its start class; unknown names are ignored. */
    public static void unloadPackage(String name) throws Exception {
        Class<?> c = packages.remove(name);
        if (c != null) {
            call(c, "shutdown");
        }
    }

    private static void call(Class<?> c, String method) throws Exception {
        try {
            c.getMethod(method).invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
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
