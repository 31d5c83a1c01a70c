package com.wm.app.tn.manage;

import com.wm.app.tn.err.SystemLog2;

/**
 * One OMI notification: the component it is about ("TNTaskManager", ...), the component's
 * state ("OPERATIONAL", "STOPPING", "STOPPED", "FAILED", ...) and a message, which may be null.
 */
public class OmiNotifTask {

    private final String component;
    private final String state;
    private final String message;

    public OmiNotifTask(String component, String state, String message) {
	this.component = component;
	this.state = state;
	this.message = message;
    }

    /**
     * Sends the notification. No OMI agent runs beside this server, so it goes to the server log.
     */
    public void runTask() {
	SystemLog2.logInfo("OMI: " + component + " " + state + (message == null ? "" : ": " + message));
    }
}
