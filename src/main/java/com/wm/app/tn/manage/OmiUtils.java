package com.wm.app.tn.manage;

/**
 * State that the OMI (operations management) notifications report.
 */
public final class OmiUtils {

    private static volatile boolean jobMgrStarted = false;

    /**
     * True when OMI notifications are to be sent. No OMI agent runs beside this server to receive
     * them, so they never are.
     */
    public static boolean isOmiEnabled() {
	return false;
    }

    /**
     * Records whether the task manager (job manager) is running.
     */
    public static void setJobMgrStarted(boolean started) {
	jobMgrStarted = started;
    }
}
