/*
 * Counts retry attempts with a linearly growing wait: callers loop on shouldRetry and call
 * errorOccurred after each failure, which uses up a try, sleeps, and lengthens the next wait.
 */
package com.wm.app.tn.payload.util;

import com.wm.app.tn.err.SystemLog2;

/**
 * The RetryBackOff, to handle the Retry-Backoff logic
 */
public class RetryBackOff {

    /**
     * System properties, read once at class load, override these defaults.
     */
    private final static int defaultRetries = Integer.getInteger("tn.payload.str.retrycount", 3);
    private final static long defaultWaitTimeInMills = Long.getLong("tn.payload.str.retrywait", 20000l);
    private final static double retryFactor = Double.parseDouble(System.getProperty("tn.payload.str.retryfactor", "0.5"));

    private int numberOfRetries;
    private int numberOfTriesLeft;
    private long timeToWait;

    public RetryBackOff() {
        this(defaultRetries, defaultWaitTimeInMills);
    }

    public RetryBackOff(final int numberOfRetries, final long defaultTimeToWait) {
        this.numberOfRetries = numberOfRetries;
        // One initial attempt plus the retries, so the default of 3 gives 4 tries.
        this.numberOfTriesLeft = numberOfRetries + 1;
        this.timeToWait = defaultTimeToWait;
    }

    public boolean shouldRetry() {
        return numberOfTriesLeft > 0;
    }

    public void errorOccurred(String apiName) {
        numberOfTriesLeft--;
        // No sleep after the last try is used up.
        if (!shouldRetry()) {
            return;
        }
        SystemLog2.logError(0, 4105, apiName);
        waitUntilNextTry();
        // Growth uses the class default wait, not the constructor's; with defaults each failure
        // adds 10000 ms, so sleeps run 20000, 30000, 40000 ms.
        timeToWait = (long) (timeToWait + (defaultWaitTimeInMills * retryFactor));
    }

    private void waitUntilNextTry() {
        try {
            Thread.sleep(timeToWait);
        } catch (InterruptedException e) {
            // An interrupt ends the retries; the flag is kept for the caller.
            Thread.currentThread().interrupt();
            doNotRetry();
        }
    }

    public long getTimeToWait() {
        return timeToWait;
    }

    public void doNotRetry() {
        numberOfTriesLeft = 0;
    }

    public int getNumberOfRetries() {
        return numberOfRetries;
    }

}
