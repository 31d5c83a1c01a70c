// Stand-in for the integration server's OutboundPasswordAdministrator: sets up the outbound password store.
package com.wm.app.b2b.server;

import com.wm.passman.PasswordManagerException;

import java.io.File;

public class OutboundPasswordAdministrator {
    /** Keeps the store in this folder from now on, and checks that it can be read. */
    public static void initWithAbsolutePathnames(File configDir) throws PasswordManagerException {
        OutboundPasswordManager.setConfigDir(configDir);
    }
}
