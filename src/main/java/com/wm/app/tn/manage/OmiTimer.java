package com.wm.app.tn.manage;

/**
 * Runs an OMI notification task on a thread, again and again at an interval, a number of times.
 */
public class OmiTimer implements Runnable {

    private final int interval;
    private final int retries;
    private final int delay;
    private final OmiNotifTask task;
    private final boolean stopWhenSent;

    /**
     * @param interval      milliseconds between runs; below zero there are no retries
     * @param retries       how many times the task is run again
     * @param delay         milliseconds before the first run
     * @param task          the notification to send; null does nothing
     * @param stopWhenSent  whether the runs stop once the notification has been sent
     */
    public OmiTimer(int interval, int retries, int delay, OmiNotifTask task, boolean stopWhenSent) {
	this.interval = interval;
	this.retries = retries;
	this.delay = delay;
	this.task = task;
	this.stopWhenSent = stopWhenSent;
    }

    /**
     * Sends the notification once OMI is enabled: checked after the delay and then every interval,
     * retries more times.
     */
    public void run() {
	if (task == null)
	    return;
	try {
	    Thread.sleep(delay);
	    for (int i = 0; i <= retries; i++) {
		if (OmiUtils.isOmiEnabled()) {
		    task.runTask();
		    if (stopWhenSent)
			return;
		}
		if (interval < 0)
		    return;
		Thread.sleep(interval);
	    }
	} catch (InterruptedException e) {
	}
    }
}
