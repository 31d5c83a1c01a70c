package com.wm.app.tn.route;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.util.Vector;

/**
 * A light summary of the processing rule list for clients: one IData per rule, in list order,
 * with its "ID", "Name", "Description", "Index", "Disabled", "LastChangeID" and
 * "LastModifiedTime".
 */
public class RoutingRuleMetaDataList extends Vector<IData>
{
	private static final long serialVersionUID = 1L;

	public RoutingRuleMetaDataList()
	{
	}

	/**
	 * The summary of rules; a null list gives an empty summary.
	 */
	public RoutingRuleMetaDataList(RoutingRuleList rules)
	{
		if (rules == null)
			return;
		for (int i = 0; i < rules.size(); i++)
		{
			RoutingRule r = rules.getRule(i);
			IData d = IDataFactory.create();
			ValuesEmulator.put(d, "ID", r.getID());
			ValuesEmulator.put(d, "Name", r.getName());
			ValuesEmulator.put(d, "Description", r.getDescription());
			ValuesEmulator.put(d, "Index", Integer.valueOf(r.getIndex()));
			ValuesEmulator.put(d, "Disabled", Boolean.valueOf(r.isDisabled()));
			ValuesEmulator.put(d, "LastChangeID", r.getLastChangeID());
			ValuesEmulator.put(d, "LastModifiedTime", r.getLastModifiedTime());
			addElement(d);
		}
	}
}
