package com.wm.app.tn.stats;

import com.wm.app.tn.TestHome;
import com.wm.app.tn.db.Counter;
import com.wm.app.tn.payload.PayloadManager;
import com.wm.app.tn.payload.util.PayloadUtil;
import org.gaul.s3proxy.S3Proxy;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The storage timings that the payload store counts (MINIOPayloadAdapter into B2BStatisticsImpl), read back
 * with and without reset. Runs in the surefire execution "payload-store", against an S3Proxy on STORAGE_ENDPOINT.
 */
class StatisticsTest {

    /** The request count of the storage operation with that status, or null when there is none. */
    private static String count(boolean reset, String operation, String status) {
        String count = null;
        for (B2BPrometheusStats s : B2BStatisticsImpl.getCloudStorageStats(reset)) {
            if (s.getMetricName().endsWith("_count") && operation.equals(s.getLabels().get("operation"))
                    && status.equals(s.getLabels().get("status"))) {
                count = s.getValue();
            }
        }
        return count;
    }

    @Test
    void payloadStoreCallsAreCountedByOperationAndStatusUntilAResetRead() throws Exception {
        assumeTrue(PayloadUtil.isCloudStoreEnabled(), "needs the environment of the payload-store execution");
        S3Proxy proxy = TestHome.objectStore();
        try {
            B2BStatisticsImpl.getCloudStorageStats(true);
            String doc = Counter.next();
            for (String part : new String[] {"xmldata", "attachment"}) {
                PayloadManager.getInstance().savePayload(doc, part, new ByteArrayInputStream(new byte[] {1, 2}), 2, "text/xml", 0);
            }
            PayloadManager.getInstance().getPayload(doc, "xmldata").close();

            assertEquals("2", count(false, "save", "200"));
            assertEquals("1", count(true, "get", "200"));
            assertEquals("0", count(false, "save", "200"), "zeroed by the reset read");
        } finally {
            proxy.stop();
        }
    }
}
