/*
 * Bundles one metric sample as final text fields that the constructor sets once and the getters
 * only read; value and timestamp are kept as strings, so no number parsing or formatting happens
 * here.
 */
package com.wm.app.tn.stats;

import java.util.Map;

/**
 * One sample in the Prometheus exposition: metric name, value, timestamp in milliseconds, help
 * text and labels.
 */
public class B2BPrometheusStats {

    private final String metricName;
    private final String value;
    private final String timestamp;
    private final String help;
    private final Map<String, String> labels;

    public B2BPrometheusStats(String metricName, String value, String timestamp, String help,
            Map<String, String> labels) {
        this.metricName = metricName;
        this.value = value;
        this.timestamp = timestamp;
        this.help = help;
        // The map is stored by reference, not copied, so later changes the caller makes to it show
        // through getLabels().
        this.labels = labels;
    }

    public String getMetricName() {
        return metricName;
    }

    public String getValue() {
        return value;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getHelp() {
        return help;
    }

    public Map<String, String> getLabels() {
        return labels;
    }
}
