package com.wm.app.tn.util;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Collects documents and gives them back ordered by the text under one key, ignoring case;
 * documents without the key come first.
 */
public class SortedIDataList {

	private final String key;
	private final List<IData> list = new ArrayList<IData>();

	public SortedIDataList(String key) {
		this.key = key;
	}

	public void addElement(IData data) {
		list.add(data);
	}

	public int size() {
		return list.size();
	}

	public IData[] getSortedList() {
		IData[] sorted = list.toArray(new IData[list.size()]);
		Arrays.sort(sorted, Comparator.comparing((IData d) -> ValuesEmulator.getString(d, key),
				Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER)));
		return sorted;
	}
}
