package com.wm.app.tn.db;

/**
 * A query on the delivery jobs (tasks). A criterion left unset matches every
 * job.
 */
public class DeliveryJobQuery implements SQLQuery
{
	/** The columns of a result row, in the order of toSql. */
	private static final String[] COLUMNS = {
		"JobID", "ServerID", "TimeCreated", "TimeUpdated", "DocID", "JobStatus", "TTW", "Retries",
		"RetryLimit", "RetryFactor", "TransportStatus", "TransportStatusMessage", "TransportTime",
		"ServiceName", "JobType", "QueueName", "UserName"
	};

	private String serverId = null;

	/**
	 * @param serverId the server that owns the jobs
	 */
	public void setServerId(String serverId)
	{
		this.serverId = serverId;
	}

	public String toSql()
	{
		StringBuffer sql = new StringBuffer("SELECT ");
		for (int i = 0; i < COLUMNS.length; i++) {
			sql.append(i == 0 ? "" : ", ").append(COLUMNS[i]);
		}
		sql.append(" FROM DeliveryJob").append(getWhere());
		return sql.append(" ORDER BY TimeCreated, JobID").toString();
	}

	/**
	 * @return the columns shown in the result
	 */
	public String[] getVisibleColumns()
	{
		return COLUMNS.clone();
	}

	/**
	 * @return a SELECT whose first column counts the active tasks that the
	 *         delete would remove: those not yet done, failed or stopped
	 */
	public String toPreDeleteSql()
	{
		StringBuffer where = new StringBuffer(getWhere());
		and(where).append("JobStatus NOT IN ('DONE', 'FAILED', 'STOPPED')");
		return "SELECT COUNT(*) FROM DeliveryJob" + where;
	}

	/**
	 * @return the DELETE statement removing the tasks this query finds
	 */
	public String toDeletingSql()
	{
		return "DELETE FROM DeliveryJob" + getWhere();
	}

	/**
	 * @return " WHERE ..." with the criteria set, as literals; "" when none is set
	 */
	private String getWhere()
	{
		StringBuffer where = new StringBuffer();
		if (serverId != null) {
			and(where).append("ServerID = '").append(serverId.replace("'", "''")).append("'");
		}
		return where.toString();
	}

	private static StringBuffer and(StringBuffer where)
	{
		return where.append(where.length() == 0 ? " WHERE " : " AND ");
	}
}
