package com.wm.app.tn;

import com.wm.app.b2b.server.Server;
import com.wm.app.tn.db.Embedded;

import java.io.File;

/**
 * Starts the datastore once per test run from the server home in server/, the way the offline tools start it
 * (Embedded.init: properties, pool, version check, caches).
 */
public final class TestHome {
    public static final File HOME = new File("server").getAbsoluteFile();
    private static boolean started;

    private TestHome() {
    }

    public static synchronized void start() throws Exception {
        if (!started) {
            Server.setHomeDir(HOME);
            Embedded.init(HOME);
            started = true;
        }
    }
}
