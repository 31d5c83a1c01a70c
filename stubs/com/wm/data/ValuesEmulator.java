// Stand-in for the integration server's ValuesEmulator: key/value helpers over any IData.
package com.wm.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Static key/value helpers over any IData: each opens a cursor, reads or writes through IDataUtil
 * or a cursor walk, and destroys the cursor before returning. For a null document the getters give
 * null, false or the default.
 */
public class ValuesEmulator {
    public static Object get(IData data, String key) {
        if (data == null) {
            return null;
        }
        IDataCursor c = data.getCursor();
        Object o = IDataUtil.get(c, key);
        c.destroy();
        return o;
    }

    public static String getString(IData data, String key) {
        Object o = get(data, key);
        return o == null ? null : o.toString();
    }

    public static String getNonEmptyString(IData data, String key) {
        String s = getString(data, key);
        return s == null || s.length() == 0 ? null : s;
    }

    public static String[] getStringArray(IData data, String key) {
        return (String[]) get(data, key);
    }

    public static int getInt(IData data, String key) {
        return getInt(data, key, 0);
    }

    public static int getInt(IData data, String key, int defaultValue) {
        if (data == null) {
            return defaultValue;
        }
        IDataCursor c = data.getCursor();
        int i = IDataUtil.getInt(c, key, defaultValue);
        c.destroy();
        return i;
    }

    public static boolean getBoolean(IData data, String key) {
        Object o = get(data, key);
        return o instanceof Boolean ? (Boolean) o : o != null && Boolean.parseBoolean(o.toString().trim());
    }

    public static void put(IData data, String key, Object value) {
        IDataCursor c = data.getCursor();
        IDataUtil.put(c, key, value);
        c.destroy();
    }

    public static Object remove(IData data, String key) {
        IDataCursor c = data.getCursor();
        Object o = null;
        if (c.first(key)) {
            o = c.getValue();
            c.delete();
        }
        c.destroy();
        return o;
    }

    public static int size(IData data) {
        int n = 0;
        IDataCursor c = data.getCursor();
        while (c.next()) {
            n++;
        }
        c.destroy();
        return n;
    }

    public static String[] getKeys(IData data) {
        List<String> keys = new ArrayList<>();
        IDataCursor c = data.getCursor();
        while (c.next()) {
            keys.add(c.getKey());
        }
        c.destroy();
        return keys.toArray(new String[0]);
    }
}
