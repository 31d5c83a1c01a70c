package com.wm.app.tn.manage;

/**
 * Lists the server mode.
 * 
 */
public final class ServerManager {

    /**
     * Installation modes of the server.
     */
    public enum InstallMode {
	CLOUD, DEFAULT
    }

    /**
     * Returns the mode given by the system property tn.cloud.mode.
     * 
     */
    public static InstallMode getInstallMode() {
	if (Boolean.getBoolean("tn.cloud.mode")) {
	    return InstallMode.CLOUD;
	}
	return InstallMode.DEFAULT;
    }

    /**
     * Returns the installation mode.
     * 
     * @return the installation mode
     */
    public static InstallMode getInstallationMode() {
	InstallMode mode = InstallMode.DEFAULT;
	if (Boolean.getBoolean("tn.install.cloud.mode")) {
	    mode = InstallMode.CLOUD;
	}
	return mode;
    }

    /**
     * Returns true if mode are Cloud based.
     * 
     * @return true if the installation mode is cloud
     */
    public static boolean isCloudMode() {
	return InstallMode.CLOUD.equals(getInstallationMode());
    }

}
