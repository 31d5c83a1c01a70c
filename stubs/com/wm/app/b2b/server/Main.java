// The host example: does the host's part only. It starts the stand-in integration server on a server home
// (server/ unless another is given), loads the WmTN package through its start class, and on Ctrl-C unloads
// it and stops.
package com.wm.app.b2b.server;

import java.io.File;

public class Main {
    public static void main(String[] args) throws Exception {
        Server.setHomeDir(new File(args.length > 0 ? args[0] : "server").getAbsoluteFile());
        HostServicesCluster.register();
        HostServicesEvents.register();
        HostServicesMail.register();
        HostServicesScheduler.register();
        HostServicesSchema.register();
        HostServicesXml.register();
        Server.loadPackage("WmTN", "com.wm.app.tn.manage.PackageStart");
        Server.setRunning(true);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            Server.setRunning(false);
            try {
                Server.unloadPackage("WmTN");
            } catch (Exception e) {
                ServerAPI.logError(e);
            }
        }));
        System.out.println("WmTN started on " + Server.getHomeDir() + "; Ctrl-C stops it");
        Thread.currentThread().join();
    }
}
