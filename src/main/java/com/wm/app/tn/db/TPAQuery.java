package com.wm.app.tn.db;

/**
 * A query on the trading partner agreements.
 */
public class TPAQuery implements SQLQuery
{
	/** The keys of a result row, in the order of the columns of toSql. */
	public static final String[] KEYS = {
		TPAOps.TPAID, TPAOps.SENDERID, TPAOps.RECEIVERID, TPAOps.AGREEMENTID,
		TPAOps.CREATED, TPAOps.LASTMODIFIED, TPAOps.CONTROLNUMBER, TPAOps.STATUS,
		TPAOps.EXPORTSERVICE, TPAOps.INITSERVICE, TPAOps.DATASCHEMA, TPAOps.DATASTATUS,
		TPAOps.VERSION, TPAOps.DESCRIPTION, TPAOps.VALIDATIONSERVICE
	};

	/**
	 * @return the SELECT of every TPA's columns in the order of KEYS (the data
	 *         itself left out), ordered by agreement ID
	 */
	public String toSql()
	{
		StringBuffer sql = new StringBuffer("SELECT ");
		for (int i = 0; i < KEYS.length; i++) {
			if (i > 0) {
				sql.append(", ");
			}
			sql.append(KEYS[i]);
		}
		sql.append(" FROM TPA ORDER BY ").append(TPAOps.AGREEMENTID).append(", ").append(TPAOps.TPAID);
		return sql.toString();
	}

	/**
	 * @return the columns shown in the result
	 */
	public String[] getVisibleColumns()
	{
		return KEYS;
	}
}
