/*
 * Collects call counts and total durations for five kinds of activity (channels, two kinds of
 * external component, cloud storage and services) and turns them into Prometheus-style samples.
 * Each kind has its own static concurrent map from a StatAttributes key (an id plus a status) to a
 * B2BStats counter. The add methods create a counter on first sight of a key and then add one
 * duration. The matching get method walks the map and emits a sum sample and a count sample per
 * key, optionally zeroing the counters. The add and get methods share these maps with no other
 * state.
 */
package com.wm.app.tn.stats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class B2BStatisticsImpl {

    /**
     * Stats information for channels.
     * Key: StatAttributes <channelId, status>
     */
    static ConcurrentMap<StatAttributes, B2BStats> channelStats =
                new ConcurrentHashMap<StatAttributes, B2BStats>();
    /**
     * Stats information for WmIO external components.
     * Key: StatAttributes <uri, status>
     */
    static ConcurrentMap<StatAttributes, B2BStats> wmioStats =
                new ConcurrentHashMap<StatAttributes, B2BStats>();
    /**
     * Stats information for CLDP external components.
     * Key: StatAttributes <uri, status>
     */
    static ConcurrentMap<StatAttributes, B2BStats> cldpStats =
            new ConcurrentHashMap<StatAttributes, B2BStats>();
    /**
     * Stats information for Cloud Storage calls.
     * Key: StatAttributes <operation, status>
     */
    static ConcurrentMap<StatAttributes, B2BStats> cloudStorageStats =
            new ConcurrentHashMap<StatAttributes, B2BStats>();

    /**
     * Stats information for Services.
     * Key: StatAttributes <servicename, status>
     */
    static ConcurrentMap<StatAttributes, B2BStats> serviceStats =
            new ConcurrentHashMap<StatAttributes, B2BStats>();

    /**
     * Add Stats to a Channel.
     * @param type
     * @param scope
     * @param channelId
     * @param status
     * @param duration in millis
     */
    public static void addChannelStats(String type, String scope, String channelId, String status, long duration) {
        // The key is built from channelId and status, so each channel and status pair gets its own
        // counter; the same channel with two different statuses yields two entries.
        StatAttributes stats = new StatAttributes(channelId, status);

        // put the channel
        if (channelStats.get(stats) == null) {
            // Type and scope are attached only to a key that is about to be inserted; the channel
            // labels are later read from whichever key object the map ends up holding.
            stats.setType(type);
            stats.setScope(scope);
            // putIfAbsent keeps one counter per key when two threads both see no entry, so neither
            // thread's insert replaces the other's counter and its counts.
            channelStats.putIfAbsent(stats, new B2BStats());
        }

        // The counter is read back from the map rather than taken from the new object, because
        // another thread's insert may have won; this class never removes entries, so the value is
        // present here.
        B2BStats b2bStats = channelStats.get(stats);
        b2bStats.add(duration);
    }

    /**
     * Add Stats for external wmio component.
     * @param uri
     * @param type
     * @param scope
     * @param status
     * @param duration in millis
     */
    public static void addWmioExtStats(String uri, String type, String scope, String status, long duration) {
        // Same pattern as channels, with the external component URI as the id part of the key.
        StatAttributes stats = new StatAttributes(uri, status);

        if (wmioStats.get(stats) == null) {
            stats.setType(type);
            stats.setScope(scope);
            wmioStats.putIfAbsent(stats, new B2BStats());
        }

        B2BStats b2bStats = wmioStats.get(stats);
        b2bStats.add(duration);
    }

    /**
     * Add Stats for external cldp component.
     * @param uri
     * @param type
     * @param scope
     * @param status
     * @param duration in millis
     */
    public static void addCldpExtStats(String uri, String type, String scope, String status, long duration) {
        // Same pattern again, kept in the separate cldp map.
        StatAttributes stats = new StatAttributes(uri, status);

        if (cldpStats.get(stats) == null) {
            stats.setType(type);
            stats.setScope(scope);
            cldpStats.putIfAbsent(stats, new B2BStats());
        }

        B2BStats b2bStats = cldpStats.get(stats);
        b2bStats.add(duration);
    }

    public static void addCloudStorageStats(String endpoint, String operation, String docId, String status, long duration) {
        // The key is the operation plus the status, and no type or scope is set, so the storage
        // labels carry only operation and status.
        StatAttributes stats = new StatAttributes(operation, status);

        if (cloudStorageStats.get(stats) == null) {
            cloudStorageStats.putIfAbsent(stats, new B2BStats());
        }

        B2BStats b2bStats = cloudStorageStats.get(stats);
        b2bStats.add(duration);
    }

    public static void addServiceStats(String uri, String status, long duration) {
        // The uri acts as the id part of the key and is later published as the serviceName label.
        StatAttributes stats = new StatAttributes(uri, status);

        if (serviceStats.get(stats) == null) {
            serviceStats.putIfAbsent(stats, new B2BStats());
        }

        B2BStats b2bStats = serviceStats.get(stats);
        b2bStats.add(duration);
    }

    /**
     * Emits two samples per key: the summed duration in seconds to four decimals and the call
     * count. For example, three calls of 500 ms give "1.5000" and "3". Each sample is stamped with
     * the current time in millis.
     */
    public static List<B2BPrometheusStats> getChannelStats(final boolean reset) {

        List<B2BPrometheusStats> prometheusStats = new ArrayList<B2BPrometheusStats>();
        Iterator<Entry<StatAttributes, B2BStats>> it = channelStats.entrySet().iterator();
        while (it.hasNext()) {
            Entry<StatAttributes, B2BStats> e = it.next();
            StatAttributes key = e.getKey();
            B2BStats value = e.getValue();
            Map<String, String> labels = getChannelLabels(key);
            prometheusStats.add(new B2BPrometheusStats("sag_b2b_channel_requests_duration_seconds_sum", String.format("%.4f", value.getDurationInSec()), Long.toString(System.currentTimeMillis()), "The total duration in seconds for given channel since last poll.", labels));
            prometheusStats.add(new B2BPrometheusStats("sag_b2b_channel_requests_duration_seconds_count", Long.toString(value.getCount()), Long.toString(System.currentTimeMillis()), "The total request count for given channel since last poll.", labels));
            // Reset zeroes the counters but keeps the entry, so the next poll still reports this
            // key with 0.0000 and 0; with reset false the values keep accumulating across polls.
            if (reset) {
                value.reset();
            }
        }
        return prometheusStats;
    }


    /**
     * Same as the channel export, but with URI-based labels and wmio metric names.
     */
    public static List<B2BPrometheusStats> getWmioExtStats(final boolean reset) {
        List<B2BPrometheusStats> prometheusStats = new ArrayList<B2BPrometheusStats>();
        Iterator<Entry<StatAttributes, B2BStats>> it = wmioStats.entrySet().iterator();
        while (it.hasNext()) {
            Entry<StatAttributes, B2BStats> e = it.next();
            StatAttributes key = e.getKey();
            B2BStats value = e.getValue();

            Map<String, String> labels = getExtCompLabels(key);
            prometheusStats.add(new B2BPrometheusStats("sag_b2b_ext_wmio_requests_duration_seconds_sum", String.format("%.4f", value.getDurationInSec()), Long.toString(System.currentTimeMillis()), "The total duration in seconds for given wmio request since last poll.", labels));
            prometheusStats.add(new B2BPrometheusStats("sag_b2b_ext_wmio_requests_duration_seconds_count", Long.toString(value.getCount()), Long.toString(System.currentTimeMillis()), "The total request count for given wmio request since last poll.", labels));
            if (reset) {
                value.reset();
            }
        }
        return prometheusStats;
    }

    /**
     * Same export for the cldp map.
     */
    public static List<B2BPrometheusStats> getCldpExtStats(final boolean reset) {
        List<B2BPrometheusStats> prometheusStats = new ArrayList<B2BPrometheusStats>();
        Iterator<Entry<StatAttributes, B2BStats>> it = cldpStats.entrySet().iterator();
        while (it.hasNext()) {
            Entry<StatAttributes, B2BStats> e = it.next();
            StatAttributes key = e.getKey();
            B2BStats value = e.getValue();

            Map<String, String> labels = getExtCompLabels(key);
            prometheusStats.add(new B2BPrometheusStats("sag_b2b_ext_cldp_requests_duration_seconds_sum", String.format("%.4f", value.getDurationInSec()), Long.toString(System.currentTimeMillis()), "The total duration in seconds for given cldp request since last poll.", labels));
            prometheusStats.add(new B2BPrometheusStats("sag_b2b_ext_cldp_requests_duration_seconds_count", Long.toString(value.getCount()), Long.toString(System.currentTimeMillis()), "The total request count for given cldp request since last poll.", labels));
            if (reset) {
                value.reset();
            }
        }
        return prometheusStats;
    }

    /**
     * Same export for cloud storage, labelled by operation and status.
     */
    public static List<B2BPrometheusStats> getCloudStorageStats(final boolean reset) {
        List<B2BPrometheusStats> prometheusStats = new ArrayList<B2BPrometheusStats>();
        Iterator<Entry<StatAttributes, B2BStats>> it = cloudStorageStats.entrySet().iterator();
        while (it.hasNext()) {
            Entry<StatAttributes, B2BStats> e = it.next();
            StatAttributes key = e.getKey();
            B2BStats value = e.getValue();

            Map<String, String> labels = getExtStorageLabels(key);
            prometheusStats.add(new B2BPrometheusStats("sag_b2b_ext_storage_requests_duration_seconds_sum", String.format("%.4f", value.getDurationInSec()), Long.toString(System.currentTimeMillis()), "The total duration in seconds for external storage response since last poll.", labels));
            prometheusStats.add(new B2BPrometheusStats("sag_b2b_ext_storage_requests_duration_seconds_count", Long.toString(value.getCount()), Long.toString(System.currentTimeMillis()), "The total request count for external storage response since last poll.", labels));
            if (reset) {
                value.reset();
            }
        }
        return prometheusStats;
    }

    /**
     * Same export for services, labelled by service name and status.
     */
    public static List<B2BPrometheusStats> getServiceStats(final boolean reset) {
        List<B2BPrometheusStats> prometheusStats = new ArrayList<B2BPrometheusStats>();
        Iterator<Entry<StatAttributes, B2BStats>> it = serviceStats.entrySet().iterator();
        while (it.hasNext()) {
            Entry<StatAttributes, B2BStats> e = it.next();
            StatAttributes key = e.getKey();
            B2BStats value = e.getValue();

            Map<String, String> labels = getServiceLabels(key);
            prometheusStats.add(new B2BPrometheusStats("sag_b2b_is_service_requests_duration_seconds_sum", String.format("%.4f", value.getDurationInSec()), Long.toString(System.currentTimeMillis()), "The total duration in seconds for IS service response since last poll.", labels));
            prometheusStats.add(new B2BPrometheusStats("sag_b2b_is_service_requests_duration_seconds_count", Long.toString(value.getCount()), Long.toString(System.currentTimeMillis()), "The total request count for IS service response since last poll.", labels));
            if (reset) {
                value.reset();
            }
        }
        return prometheusStats;
    }

    /**
     * Builds the channel labels type, protocol, scope, status and channelId, adding each one only
     * when its value is non-null, so a key without a type simply has no type label.
     */
    private static Map<String, String> getChannelLabels(StatAttributes attributes) {
        Map<String, String> labels = new HashMap<String, String>(5);
        Optional.ofNullable(attributes.getType()).ifPresent(v -> labels.put("type", v));
        Optional.ofNullable(attributes.getProtocol()).ifPresent(v -> labels.put("protocol", v));
        Optional.ofNullable(attributes.getScope()).ifPresent(v -> labels.put("scope", v));
        Optional.ofNullable(attributes.getStatus()).ifPresent(v -> labels.put("status", v));
        Optional.ofNullable(attributes.getId()).ifPresent(v -> labels.put("channelId", v));
        return labels;

    }

    /**
     * The key's id is published under the label uri; null attributes are left out.
     */
    private static Map<String, String> getExtCompLabels(StatAttributes attributes) {
        Map<String, String> labels = new HashMap<String, String>(5);
        Optional.ofNullable(attributes.getId()).ifPresent(v -> labels.put("uri", v));
        Optional.ofNullable(attributes.getType()).ifPresent(v -> labels.put("type", v));
        Optional.ofNullable(attributes.getScope()).ifPresent(v -> labels.put("scope", v));
        Optional.ofNullable(attributes.getStatus()).ifPresent(v -> labels.put("status", v));
        return labels;
    }

    /**
     * Only the operation (the key id) and the status become labels.
     */
    private static Map<String, String> getExtStorageLabels(StatAttributes attributes) {
        Map<String, String> labels = new HashMap<String, String>(2);
        Optional.ofNullable(attributes.getId()).ifPresent(v -> labels.put("operation", v));
        Optional.ofNullable(attributes.getStatus()).ifPresent(v -> labels.put("status", v));
        return labels;
    }


    /**
     * The key id is published as serviceName; a null id or status is omitted.
     */
    private static Map<String, String> getServiceLabels(StatAttributes attributes) {
        Map<String, String> labels = new HashMap<String, String>(2);
        Optional.ofNullable(attributes.getId()).ifPresent(v -> labels.put("serviceName", v));
        Optional.ofNullable(attributes.getStatus()).ifPresent(v -> labels.put("status", v));
        return labels;
    }

}
