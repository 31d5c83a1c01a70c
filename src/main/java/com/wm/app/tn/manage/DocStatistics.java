package com.wm.app.tn.manage;

import com.wm.app.tn.doc.BizDocEnvelope;

/**
 * Counts of the documents processed by the server.
 */
public final class DocStatistics {

    /**
     * Counts one document processed by a one-shot (immediate) route, successful or not.
     */
    public static void updateOneShotStats(BizDocEnvelope doc, boolean success) {
	throw new UnsupportedOperationException("gap: 9");
    }
}
