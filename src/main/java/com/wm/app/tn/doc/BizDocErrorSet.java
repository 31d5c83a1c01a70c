package com.wm.app.tn.doc;

import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.Serializable;

/**
 * The errors recorded for a document, grouped by entry class: each key is an entry class and its
 * value the ActivityLogEntry[] of that class, in the order added. Entries without a class are
 * kept under "".
 */
public class BizDocErrorSet implements Serializable {
	private static final long serialVersionUID = 1L;

	private final IData errors = IDataFactory.create();

	public void addError(ActivityLogEntry entry) {
		IDataCursor cur = errors.getCursor();
		String group = entry.getEntryClass() == null ? "" : entry.getEntryClass();
		ActivityLogEntry[] old = (ActivityLogEntry[]) IDataUtil.get(cur, group);
		ActivityLogEntry[] all;
		if (old == null) {
			all = new ActivityLogEntry[] { entry };
		} else {
			all = new ActivityLogEntry[old.length + 1];
			System.arraycopy(old, 0, all, 0, old.length);
			all[old.length] = entry;
		}
		IDataUtil.put(cur, group, all);
		cur.destroy();
	}

	public boolean hasErrors() {
		IDataCursor cur = errors.getCursor();
		boolean any = cur.first();
		cur.destroy();
		return any;
	}

	/**
	 * A cursor over the groups: each key is an entry class, each value its ActivityLogEntry[].
	 */
	public IDataCursor getCursor() {
		return errors.getCursor();
	}

	/**
	 * The entries of one entry class, or null.
	 */
	public ActivityLogEntry[] getErrors(String entryClass) {
		IDataCursor cur = errors.getCursor();
		ActivityLogEntry[] group = (ActivityLogEntry[]) IDataUtil.get(cur, entryClass);
		cur.destroy();
		return group;
	}
}
