package com.wm.app.tn.db;

import com.wm.app.tn.db.queryutils.GenericSearchParser;
import com.wm.app.tn.util.Config;

import java.sql.Timestamp;

/**
 * A query on the activity log. A criterion left unset matches every entry.
 * The entries are read from the archive table while Config.isMWSArchiveQuery()
 * holds.
 */
public class EventQuery implements SQLQuery
{
	/** The columns of a result row, in the order of toSql. */
	private static final String[] COLUMNS = {
		"ActivityLogID", "EntryTimestamp", "EntryType", "EntryClass", "BriefMessage", "FullMessage",
		"RelatedDocID", "RelatedPartnerID", "RelatedInstanceID", "RelatedStepID", "B2BUser",
		"RelatedDocTypeID", "RelatedRuleID"
	};

	private String relatedDocId = null;
	private String entryClass = null;
	private int entryType = -1;
	private Timestamp fromTime = null;
	private Timestamp toTime = null;

	/**
	 * @param docId the internal id of the document the entries relate to
	 */
	public void setRelatedDocId(String docId)
	{
		relatedDocId = docId;
	}

	/**
	 * @param pattern the entry class, "*" standing for any run of characters
	 */
	public void setEntryClass(String pattern)
	{
		entryClass = pattern;
	}

	/**
	 * @param type 0 error, 1 warning, 2 message; -1 for any type
	 */
	public void setEntryType(int type)
	{
		entryType = type;
	}

	/**
	 * @param from the earliest entry time, included
	 * @param to the latest entry time, included
	 */
	public void setTimeRange(Timestamp from, Timestamp to)
	{
		fromTime = from;
		toTime = to;
	}

	public String toSql()
	{
		StringBuffer sql = new StringBuffer("SELECT ");
		for (int i = 0; i < COLUMNS.length; i++) {
			sql.append(i == 0 ? "" : ", ").append(COLUMNS[i]);
		}
		sql.append(" FROM ").append(getTable()).append(getWhere());
		return sql.append(" ORDER BY EntryTimestamp DESC, ActivityLogID").toString();
	}

	/**
	 * @return the columns shown in the result
	 */
	public String[] getVisibleColumns()
	{
		return COLUMNS.clone();
	}

	/**
	 * @return the DELETE statement removing the entries this query finds
	 */
	public String toDeletingSql()
	{
		return "DELETE FROM " + getTable() + getWhere();
	}

	private static String getTable()
	{
		return Config.isMWSArchiveQuery() ? "ARCHIVE_ActivityLog" : "ActivityLog";
	}

	/**
	 * @return " WHERE ..." with the criteria set, as literals; "" when none is set
	 */
	private String getWhere()
	{
		StringBuffer where = new StringBuffer();
		if (relatedDocId != null) {
			and(where).append("RelatedDocID = '").append(relatedDocId.replace("'", "''")).append("'");
		}
		String classes = GenericSearchParser.getGenericSearchSQL(entryClass, new String[] { "EntryClass" });
		if (classes != null) {
			and(where).append(classes);
		}
		if (entryType >= 0) {
			and(where).append("EntryType = ").append(entryType);
		}
		if (fromTime != null) {
			and(where).append("EntryTimestamp >= {ts '").append(fromTime).append("'}");
		}
		if (toTime != null) {
			and(where).append("EntryTimestamp <= {ts '").append(toTime).append("'}");
		}
		return where.toString();
	}

	private static StringBuffer and(StringBuffer where)
	{
		return where.append(where.length() == 0 ? " WHERE " : " AND ");
	}
}
