// Stand-in for the integration server's Resources: where the server's directories are.
package com.wm.app.b2b.server;

import java.io.File;

public class Resources {
    Resources() {
    }

    /** The config folder of a package: <home>/packages/<pkg>/config. */
    public File getPackageConfigDir(String pkg) {
        return new File(new File(new File(Server.getHomeDir(), "packages"), pkg), "config");
    }
}
