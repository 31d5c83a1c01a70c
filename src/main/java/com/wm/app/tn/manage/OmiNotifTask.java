package com.wm.app.tn.manage;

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
     * Sends the notification.
     */
    public void runTask() {
	throw new UnsupportedOperationException("gap: 11");
    }
}
