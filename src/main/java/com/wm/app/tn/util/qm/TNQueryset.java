package com.wm.app.tn.util.qm;

import com.wm.app.tn.util.ExtendedVector;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.util.Collection;

/**
 * The stored queries of a partner, one list a kind: transaction analysis, activity log, partner
 * profiles, processing rules, tasks and TPAs.
 */
public class TNQueryset {

	private final String partnerID;
	private IData data;

	public TNQueryset(String partnerID) {
		this.partnerID = partnerID;
	}

	public String getPartnerID() {
		return partnerID;
	}

	public void setIData(IData data) {
		this.data = data;
	}

	public ExtendedVector getXtnQueries() {
		return getQueries("transactionAnalysis");
	}

	public ExtendedVector getLogQueries() {
		return getQueries("activityLog");
	}

	public ExtendedVector getProfileQueries() {
		return getQueries("profiles");
	}

	public ExtendedVector getRoutingQueries() {
		return getQueries("routes");
	}

	public ExtendedVector getTaskQueries() {
		return getQueries("tasks");
	}

	public ExtendedVector getTPAQueries() {
		return getQueries("tpa");
	}

	/**
	 * The queries stored under the key; empty when there are none.
	 */
	private ExtendedVector getQueries(String key) {
		Object o = ValuesEmulator.get(data, key);
		if (o instanceof ExtendedVector) {
			return (ExtendedVector) o;
		}
		ExtendedVector queries = new ExtendedVector();
		if (o instanceof Collection) {
			queries.addAll((Collection<?>) o);
		} else if (o instanceof Object[]) {
			for (Object q : (Object[]) o) {
				queries.add(q);
			}
		}
		return queries;
	}
}
