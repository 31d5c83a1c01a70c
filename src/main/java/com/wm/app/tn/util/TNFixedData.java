package com.wm.app.tn.util;

import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.io.Serializable;

/**
 * A document with a fixed list of keys, given by a schema whose rows are {key, default value}. A
 * subclass reads and writes its values by index: the index of a key is its row in the schema,
 * and a subclass takes its indices in schema order from nextID().
 *
 * Through the cursor the keys can be read and their values changed, but no key can be added,
 * renamed or deleted: inserting a schema key sets its value, and inserting any other key is
 * ignored.
 */
public class TNFixedData implements IData, Serializable {
	private static final long serialVersionUID = 1L;

	private final String[] keys;
	private final Object[] values;

	/**
	 * The next index that nextID() gives out.
	 */
	private int nextIndex;

	protected TNFixedData(Object[][] schema) {
		if (schema == null) {
			throw new IllegalArgumentException(SystemLog2.clientFormat(2, 1021));
		}
		keys = new String[schema.length];
		values = new Object[schema.length];
		for (int i = 0; i < schema.length; i++) {
			if (schema[i] == null || schema[i].length != 2) {
				throw new IllegalArgumentException(SystemLog2.clientFormat(2, 1022));
			}
			if (schema[i][0] == null) {
				throw new IllegalArgumentException(SystemLog2.clientFormat(2, 1023));
			}
			keys[i] = schema[i][0].toString();
			values[i] = schema[i][1];
		}
	}

	/**
	 * The schema rows of base followed by those of extra.
	 */
	protected static Object[][] merge(Object[][] base, Object[][] extra) {
		if (base == null) {
			return extra;
		}
		if (extra == null) {
			return base;
		}
		Object[][] all = new Object[base.length + extra.length][];
		System.arraycopy(base, 0, all, 0, base.length);
		System.arraycopy(extra, 0, all, base.length, extra.length);
		return all;
	}

	/**
	 * The next index: 0, 1, 2... in call order, over the whole class hierarchy of this object.
	 */
	protected final int nextID() {
		if (nextIndex >= keys.length) {
			throw new IllegalStateException(SystemLog2.clientFormat(2, 1020, getClass().getName()));
		}
		return nextIndex++;
	}

	protected Object get(int idx) {
		return values[check(idx)];
	}

	protected void set(int idx, Object value) {
		values[check(idx)] = value;
	}

	private int check(int idx) {
		if (idx < 0 || idx >= keys.length) {
			throw new IndexOutOfBoundsException(SystemLog2.clientFormat(2, 1024, Integer.valueOf(idx)));
		}
		return idx;
	}

	private int indexOf(String key, int from) {
		if (key == null) {
			throw new IllegalArgumentException(SystemLog2.clientFormat(2, 1026));
		}
		for (int i = Math.max(from, 0); i < keys.length; i++) {
			if (keys[i].equals(key)) {
				return i;
			}
		}
		return -1;
	}

	public IDataCursor getCursor() {
		return new Cursor();
	}

	private class Cursor implements IDataCursor {
		/**
		 * The current pair; -1 is before the first.
		 */
		private int pos = -1;

		private boolean at(int i) {
			if (i < 0 || i >= keys.length) {
				return false;
			}
			pos = i;
			return true;
		}

		public boolean first() {
			return at(0);
		}

		public boolean first(String key) {
			return at(indexOf(key, 0));
		}

		public boolean next() {
			return at(pos + 1);
		}

		public boolean next(String key) {
			return at(indexOf(key, pos + 1));
		}

		public boolean last() {
			return at(keys.length - 1);
		}

		public void home() {
			pos = -1;
		}

		public boolean hasMoreData() {
			return pos + 1 < keys.length;
		}

		public String getKey() {
			return pos < 0 ? null : keys[pos];
		}

		public void setKey(String key) {
			throw new UnsupportedOperationException(SystemLog2.clientFormat(2, 1025));
		}

		public Object getValue() {
			return pos < 0 ? null : values[pos];
		}

		public void setValue(Object value) {
			if (pos >= 0) {
				values[pos] = value;
			}
		}

		public void insertAfter(String key, Object value) {
			put(key, value);
		}

		public void insertBefore(String key, Object value) {
			put(key, value);
		}

		private void put(String key, Object value) {
			if (key == null) {
				throw new IllegalArgumentException(SystemLog2.clientFormat(2, 1028));
			}
			int i = indexOf(key, 0);
			if (i >= 0) {
				values[i] = value;
				pos = i;
			}
		}

		public boolean delete() {
			throw new UnsupportedOperationException(SystemLog2.clientFormat(2, 1027));
		}

		public void destroy() {
		}
	}
}
