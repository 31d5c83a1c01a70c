package com.wm.app.tn.manage;

/**
 * State that the OMI (operations management) notifications report.
 */
public final class OmiUtils {

    private static volatile boolean jobMgrStarted = false;

    /**
     * True when OMI notifications are to be sent.
     */
    public static boolean isOmiEnabled() {
	throw new UnsupportedOperationException("gap: 11");
    }

    /**
     * Records whether the task manager (job manager) is running.
     */
    public static void setJobMgrStarted(boolean started) {
	jobMgrStarted = started;
    }
}
