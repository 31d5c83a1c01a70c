// Stand-in for the integration server's IDataUtil: static helpers over an IData or its cursor.
package com.wm.data;

import com.wm.util.Values;

public class IDataUtil {
    public static Object get(IDataCursor c, String key) {
        return c.first(key) ? c.getValue() : null;
    }

    public static String getString(IDataCursor c, String key) {
        Object o = get(c, key);
        return o == null ? null : o.toString();
    }

    public static String[] getStringArray(IDataCursor c, String key) {
        return (String[]) get(c, key);
    }

    public static IData getIData(IDataCursor c, String key) {
        return (IData) get(c, key);
    }

    public static IData[] getIDataArray(IDataCursor c, String key) {
        return (IData[]) get(c, key);
    }

    public static int getInt(IDataCursor c, String key, int defaultValue) {
        Object o = get(c, key);
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        try {
            return o == null ? defaultValue : Integer.parseInt(o.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Sets the value of the first pair with this key, or adds the pair at the end. */
    public static void put(IDataCursor c, String key, Object value) {
        if (c.first(key)) {
            c.setValue(value);
        } else {
            c.last();
            c.insertAfter(key, value);
        }
    }

    /** Copies every pair of src into dst, replacing pairs of the same key. */
    public static void merge(IData src, IData dst) {
        if (src == null || dst == null) {
            return;
        }
        IDataCursor s = src.getCursor();
        IDataCursor d = dst.getCursor();
        while (s.next()) {
            put(d, s.getKey(), s.getValue());
        }
        s.destroy();
        d.destroy();
    }

    /** A shallow copy: a new document holding the same pairs. */
    public static IData clone(IData src) {
        Values v = new Values();
        merge(src, v);
        return v;
    }
}
