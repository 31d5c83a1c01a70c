// Stand-in for the integration server's Values: the IData implementation, an ordered list of key/value pairs.
package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.ArrayList;
import java.util.List;

public class Values implements IData, java.io.Serializable {
    private final List<String> keys = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    public Values() {
    }

    /** Wraps a document as Values: the same object when it already is one, else a copy of its pairs. */
    public static Values use(IData data) {
        if (data == null || data instanceof Values) {
            return (Values) data;
        }
        Values v = new Values();
        IDataCursor c = data.getCursor();
        while (c.next()) {
            v.keys.add(c.getKey());
            v.values.add(c.getValue());
        }
        c.destroy();
        return v;
    }

    public IDataCursor getCursor() {
        return new Cursor();
    }

    public int size() {
        return keys.size();
    }

    public String[] getKeys() {
        return keys.toArray(new String[0]);
    }

    public Object get(String key) {
        int i = keys.indexOf(key);
        return i < 0 ? null : values.get(i);
    }

    public String getString(String key) {
        Object o = get(key);
        return o == null ? null : o.toString();
    }

    /** Sets the first pair of this key, or appends one. */
    public void put(String key, Object value) {
        int i = keys.indexOf(key);
        if (i < 0) {
            keys.add(key);
            values.add(value);
        } else {
            values.set(i, value);
        }
    }

    public Object remove(String key) {
        int i = keys.indexOf(key);
        if (i < 0) {
            return null;
        }
        keys.remove(i);
        return values.remove(i);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < keys.size(); i++) {
            sb.append(i == 0 ? "" : ", ").append(keys.get(i)).append('=');
            Object v = values.get(i);
            sb.append(v instanceof Object[] ? java.util.Arrays.deepToString((Object[]) v) : String.valueOf(v));
        }
        return sb.append('}').toString();
    }

    private class Cursor implements IDataCursor {
        private int pos = -1;

        public boolean first() {
            pos = keys.isEmpty() ? -1 : 0;
            return pos >= 0;
        }

        public boolean first(String key) {
            pos = keys.indexOf(key);
            return pos >= 0;
        }

        public boolean next() {
            if (pos + 1 < keys.size()) {
                pos++;
                return true;
            }
            pos = keys.size();
            return false;
        }

        public boolean next(String key) {
            for (int i = pos + 1; i < keys.size(); i++) {
                if (keys.get(i).equals(key)) {
                    pos = i;
                    return true;
                }
            }
            return false;
        }

        public boolean last() {
            pos = keys.size() - 1;
            return pos >= 0;
        }

        public void home() {
            pos = -1;
        }

        public boolean hasMoreData() {
            return pos + 1 < keys.size();
        }

        private boolean on() {
            return pos >= 0 && pos < keys.size();
        }

        public String getKey() {
            return on() ? keys.get(pos) : null;
        }

        public void setKey(String key) {
            if (on()) {
                keys.set(pos, key);
            }
        }

        public Object getValue() {
            return on() ? values.get(pos) : null;
        }

        public void setValue(Object value) {
            if (on()) {
                values.set(pos, value);
            }
        }

        public void insertAfter(String key, Object value) {
            int at = Math.min(pos + 1, keys.size());
            keys.add(at, key);
            values.add(at, value);
            pos = at;
        }

        public void insertBefore(String key, Object value) {
            int at = Math.max(Math.min(pos, keys.size()), 0);
            keys.add(at, key);
            values.add(at, value);
            pos = at;
        }

        public boolean delete() {
            if (!on()) {
                return false;
            }
            keys.remove(pos);
            values.remove(pos);
            pos--;
            return true;
        }

        public void destroy() {
            pos = -1;
        }
    }
}
