/*
 * Accumulates a call count and a total duration in milliseconds, each in an AtomicLong, until
 * reset zeroes both.
 */
package com.wm.app.tn.stats;

import java.util.concurrent.atomic.AtomicLong;

public class B2BStats {

    private AtomicLong count = new AtomicLong();
    private AtomicLong totalTime;

    B2BStats() {
        totalTime = new AtomicLong();
    }

    public long add(long time) {
        count.incrementAndGet();
        totalTime.addAndGet(time);
        return System.currentTimeMillis();
    }

    public long getCount() {
        return count.get();
    }

    public long getDuration() {
        return totalTime.get();
    }

    public double getDurationInSec() {
        // The sum is cast to double before dividing, so 1234 ms gives 1.234 rather than 1.
        return (double) totalTime.get()/1000;
    }

    public void reset() {
        count.set(0);
        totalTime.set(0);
    }

}
