package com.wm.app.tn.manage;

import com.wm.app.tn.doc.BizDocEnvelope;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts of the documents processed by the server.
 */
public final class DocStatistics {

    private static final AtomicLong oneShotDone = new AtomicLong();
    private static final AtomicLong oneShotFailed = new AtomicLong();

    /**
     * Counts one document processed by a one-shot (immediate) route, successful or not.
     */
    public static void updateOneShotStats(BizDocEnvelope doc, boolean success) {
	(success ? oneShotDone : oneShotFailed).incrementAndGet();
    }
}
