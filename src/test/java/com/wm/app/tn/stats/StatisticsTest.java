package com.wm.app.tn.stats;

import org.junit.jupiter.api.Test;

import java.util.UUID;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The timings collected by B2BStatisticsImpl, given in the Prometheus text format.
 */
class StatisticsTest {
    private static final String SUM = "sag_b2b_channel_requests_duration_seconds_sum";
    private static final String COUNT = "sag_b2b_channel_requests_duration_seconds_count";
    /** A comment line, or a sample: name, optional labels, value and timestamp. */
    private static final Pattern LINE = Pattern.compile("# (HELP|TYPE) \\w+ .*|\\w+(\\{\\w+=\"([^\"\\\\\\n]|\\\\.)*\""
            + "(,\\w+=\"([^\"\\\\\\n]|\\\\.)*\")*\\})? -?[0-9.]+ [0-9]+");
    private final String ch = "ch-" + UUID.randomUUID();

    private static String line(String text, String start) {
        for (String l : text.split("\n")) {
            if (l.startsWith(start)) {
                return l.substring(0, l.lastIndexOf(' '));
            }
        }
        return null;
    }

    @Test
    void timingsAreGivenAsPrometheusTextAndResetByThePoll() {
        B2BStatisticsImpl.addChannelStats(StatsConstant.INVOKE_TYPE_RUNTIME, StatsConstant.SCOPE_IN, ch, "success", 1500);
        // Same channel and status: the same entry, which keeps the labels of its first call.
        B2BStatisticsImpl.addChannelStats(StatsConstant.INVOKE_TYPE_DESIGNTIME, StatsConstant.SCOPE_OUT, ch, "success", 250);
        B2BStatisticsImpl.addChannelStats(StatsConstant.INVOKE_TYPE_RUNTIME, StatsConstant.SCOPE_IN, ch, "error", 40);

        String text = B2BStatisticsImpl.getPrometheusText(true);
        String labels = "{channelId=\"" + ch + "\",scope=\"in\",status=\"success\",type=\"runtime\"}";
        assertEquals(SUM + labels + " 1.7500", line(text, SUM + labels));
        assertEquals(COUNT + labels + " 2", line(text, COUNT + labels));
        assertNotNull(line(text, COUNT + "{channelId=\"" + ch + "\",scope=\"in\",status=\"error\""));
        for (String l : text.split("\n")) {
            assertTrue(LINE.matcher(l).matches(), l);
        }
        // One HELP and one TYPE line for each metric, before its samples
        assertEquals(1, text.split("# HELP " + SUM + " ", -1).length - 1);

        String next = B2BStatisticsImpl.getPrometheusText(false);
        assertEquals(SUM + labels + " 0.0000", line(next, SUM + labels));
        assertEquals(COUNT + labels + " 0", line(next, COUNT + labels));
    }

    @Test
    void labelValuesAreEscaped() {
        String svc = "svc:\"q\"\\" + UUID.randomUUID();
        B2BStatisticsImpl.addServiceStats(svc, "fail\nure", 5);
        String text = B2BStatisticsImpl.getPrometheusText(false);
        String escaped = "{serviceName=\"svc:\\\"q\\\"\\\\" + svc.substring(8) + "\",status=\"fail\\nure\"}";
        assertEquals("sag_b2b_is_service_requests_duration_seconds_count" + escaped + " 1",
                line(text, "sag_b2b_is_service_requests_duration_seconds_count" + escaped));
    }
}
