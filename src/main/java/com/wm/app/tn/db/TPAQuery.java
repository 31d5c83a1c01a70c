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

	public String toSql()
	{
		throw new UnsupportedOperationException("gap: 7");
	}

	/**
	 * @return the columns shown in the result
	 */
	public String[] getVisibleColumns()
	{
		throw new UnsupportedOperationException("gap: 7");
	}
}
