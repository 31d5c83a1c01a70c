package com.wm.app.tn.db;

import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.ValuesEmulator;
import com.wm.util.Base64;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;
import java.util.Vector;

/**
 * Data level security rules: which processing rules, partners and document
 * types the members of a role may see. A rule is added, as the import gives
 * it, from an IData with RuleName, Description, the flags AllowAny, AllowSelf,
 * AllowAllTransactions, AllowAllProcessingRules, excludePartners,
 * excludeDocTypes and excludeProcessingRules ("true" or "false"), RoleInfo
 * (IData[] of RoleName, Permissions String[]), and the lists Partners (ID and
 * Base64 coded CorporationName and OrgUnitName), ProfileGroups (ID),
 * BizDocTypeDefs (ID, DocTypeName) and ProcessingRules (ID,
 * ProcessingRuleName), whose entries are found on this server by name.
 */
public class DLSOperations
{
	/**
	 * The outcome of adding a rule: the id of the rule, or the errors that kept
	 * it from being added.
	 */
	public static class AddResults
	{
		private String ruleID = null;
		private String[] errors = null;

		public AddResults(String ruleID)
		{
			this.ruleID = ruleID;
		}

		public AddResults(String[] errors)
		{
			this.errors = errors;
		}

		public String getRuleID()
		{
			return ruleID;
		}

		/**
		 * @return the errors; null when there were none
		 */
		public String[] getErrors()
		{
			return errors;
		}
	}

	private DLSOperations()
	{
	}

	/**
	 * Adds (or, with update, replaces) the rule described by rule. Nothing is
	 * stored when an error is found.
	 *
	 * @param user the name recorded as the one who made the change
	 */
	public static AddResults add(IData rule, boolean update, String user) throws SQLException
	{
		Vector<String> errors = new Vector<String>();
		String ruleID = null;
		Connection conn = Datastore.getConnection();
		boolean done = false;
		try {
			conn.setAutoCommit(false);
			IDataCursor cur = rule.getCursor();
			String ruleName = cur.first("RuleName") ? (String) cur.getValue() : null;
			IData[] roles = cur.first("RoleInfo") ? (IData[]) cur.getValue() : null;
			Object[] partners = cur.first("Partners") ? (Object[]) cur.getValue() : null;
			Object[] groups = cur.first("ProfileGroups") ? (Object[]) cur.getValue() : null;
			Object[] docTypes = cur.first("BizDocTypeDefs") ? (Object[]) cur.getValue() : null;
			Object[] procRules = cur.first("ProcessingRules") ? (Object[]) cur.getValue() : null;
			cur.destroy();

			if (ruleName == null) {
				errors.add(SystemLog2.clientFormat(2, 1001, "DLSRuleName", "DLSRuleName"));
			} else {
				ruleID = selectID(conn, "dls.rule.select.byname", ruleName);
				if (ruleID != null && !update) {
					errors.add(SystemLog2.clientFormat(3, 4339, ruleName));
				} else {
					if (ruleID == null) {
						ruleID = Counter.next();
					} else {
						ProfileOps.execute(conn, "dls.rule.delete", ruleID);
					}
					insertRule(conn, rule, ruleID, ruleName, user);
					for (int i = 0; roles != null && i < roles.length; i++) {
						String roleName = ValuesEmulator.getString(roles[i], "RoleName");
						String[] perms = (String[]) ValuesEmulator.get(roles[i], "Permissions");
						if (roleName == null) {
							errors.add(SystemLog2.clientFormat(3, 4432, ruleName));
						} else if (perms == null) {
							errors.add(SystemLog2.clientFormat(3, 4431, ruleName, roleName));
						} else if (getRuleRoleID(conn, roleName, ruleID) != null && !update) {
							errors.add(SystemLog2.clientFormat(3, 4340, roleName));
						} else {
							insertRuleRole(conn, ruleID, roleName, String.join(",", perms));
						}
					}
					for (int i = 0; partners != null && i < partners.length; i++) {
						String corp = decodedName(partners[i], "CorporationName");
						String org = decodedName(partners[i], "OrgUnitName");
						String partnerID = fetchPartnerID(conn, corp, org);
						if (partnerID == null) {
							errors.add(SystemLog2.clientFormat(3, 4433, ruleName, corp));
						} else {
							insertMember(conn, "dls.partner.insert", ruleID, partnerID);
						}
					}
					for (int i = 0; groups != null && i < groups.length; i++) {
						if (groups[i] instanceof IData) {
							insertMember(conn, "dls.profilegroup.insert", ruleID, ValuesEmulator.getString((IData) groups[i], "ID"));
						}
					}
					for (int i = 0; docTypes != null && i < docTypes.length; i++) {
						String name = (docTypes[i] instanceof IData) ? ValuesEmulator.getString((IData) docTypes[i], "DocTypeName") : null;
						String typeID = fetchBizDocTypeDefID(conn, name);
						if (typeID == null) {
							errors.add(SystemLog2.clientFormat(3, 4434, ruleName, name));
						} else {
							insertMember(conn, "dls.doctype.insert", ruleID, typeID);
						}
					}
					for (int i = 0; procRules != null && i < procRules.length; i++) {
						String name = (procRules[i] instanceof IData) ? ValuesEmulator.getString((IData) procRules[i], "ProcessingRuleName") : null;
						String procRuleID = fetchProcessingRuleByID(conn, name);
						if (procRuleID == null) {
							errors.add(SystemLog2.clientFormat(3, 4435, ruleName, name));
						} else {
							insertMember(conn, "dls.processingrule.insert", ruleID, procRuleID);
						}
					}
				}
			}
			if (!errors.isEmpty()) {
				return new AddResults(errors.toArray(new String[0]));
			}
			done = true;
			return new AddResults(ruleID);
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw e;
		} finally {
			if (conn != null) {
				if (done) {
					conn.commit();
				} else {
					SQLWrappers.rollback(conn);
				}
				SQLWrappers.setAutoCommit(conn, true);
				Datastore.releaseConnection(conn);
			}
		}
	}

	/**
	 * Deletes the rules ruleIDs; the names of the deleted rules are added to deletedNames.
	 *
	 * @param user the name recorded as the one who made the change
	 */
	public static void deleteRules(String[] ruleIDs, Set<String> deletedNames, String user) throws SQLException
	{
		Connection conn = Datastore.getConnection();
		try {
			for (int i = 0; ruleIDs != null && i < ruleIDs.length; i++) {
				String name = selectID(conn, "dls.rule.select.name", ruleIDs[i]);
				if (name != null) {
					ProfileOps.execute(conn, "dls.rule.delete", ruleIDs[i]);
					deletedNames.add(name);
					SystemLog2.log(8, "DLS rule " + name + " deleted by " + user);
				}
			}
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw e;
		} finally {
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * @return the id of the rule with this name, or null
	 */
	public static String getRuleID(String ruleName) throws SQLException
	{
		Connection conn = Datastore.getConnection();
		try {
			return selectID(conn, "dls.rule.select.byname", ruleName);
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw e;
		} finally {
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * @return the id of the association of the role with the rule, or null
	 */
	public static String getRuleRoleID(Connection conn, String roleName, String ruleID) throws SQLException
	{
		return selectID(conn, "dls.rulerole.select", roleName, ruleID);
	}

	/**
	 * @return the id of the partner with this corporation and unit name, or null
	 */
	public static String fetchPartnerID(Connection conn, String corporationName, String orgUnitName) throws SQLException
	{
		return selectID(conn, "dls.select.partnerID", corporationName, orgUnitName);
	}

	/**
	 * @return the id of the document type with this name, or null
	 */
	public static String fetchBizDocTypeDefID(Connection conn, String docTypeName) throws SQLException
	{
		return selectID(conn, "dls.select.bizDocTypeDefID", docTypeName);
	}

	/**
	 * @return the id of the processing rule with this name, or null
	 */
	public static String fetchProcessingRuleByID(Connection conn, String ruleName) throws SQLException
	{
		return selectID(conn, "dls.select.processingRuleID", ruleName);
	}

	/**
	 * @param exclude false for the processing rules that the roles may see, true
	 *                for those they may not see
	 * @return the processing rule ids; null when the roles have no such list
	 */
	public static String[] getProcRulesWithExcludeOption(String[] roles, boolean exclude) throws SQLException
	{
		if (roles == null || roles.length == 0) {
			return null;
		}
		Vector<String> ids = new Vector<String>();
		boolean found = false;
		Connection conn = Datastore.getConnection();
		PreparedStatement stmt = null;
		ResultSet set = null;
		try {
			stmt = conn.prepareStatement(SQLStatements.getSql("dls.select.procRules") + inClause(roles.length));
			SQLWrappers.setBoolean(stmt, 1, exclude);
			for (int i = 0; i < roles.length; i++) {
				SQLWrappers.setString(stmt, i + 2, roles[i]);
			}
			set = stmt.executeQuery();
			while (set.next()) {
				found = true;
				String id = set.getString(1);
				if (id != null && !ids.contains(id.trim())) {
					ids.add(id.trim());
				}
			}
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw e;
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
		return found ? ids.toArray(new String[0]) : null;
	}

	/**
	 * @return true when a rule of one of the roles allows all processing rules
	 */
	public static boolean isAllProcRulesAllowed(String[] roles) throws SQLException
	{
		if (roles == null || roles.length == 0) {
			return false;
		}
		Connection conn = Datastore.getConnection();
		PreparedStatement stmt = null;
		ResultSet set = null;
		try {
			stmt = conn.prepareStatement(SQLStatements.getSql("dls.select.allowAllProcRules") + inClause(roles.length));
			for (int i = 0; i < roles.length; i++) {
				SQLWrappers.setString(stmt, i + 1, roles[i]);
			}
			set = stmt.executeQuery();
			return set.next();
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw e;
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
	}

	private static String inClause(int count)
	{
		StringBuffer sql = new StringBuffer(" (");
		for (int i = 0; i < count; i++) {
			sql.append(i == 0 ? "?" : ", ?");
		}
		return sql.append(")").toString();
	}

	private static String decodedName(Object partner, String key)
	{
		String name = (partner instanceof IData) ? ValuesEmulator.getString((IData) partner, key) : null;
		return (name == null) ? null : Base64.decodeUTF8(name);
	}

	/**
	 * @return the first column of the first row the statement finds for the values, or null
	 */
	private static String selectID(Connection conn, String key, String... values) throws SQLException
	{
		PreparedStatement stmt = null;
		ResultSet set = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, key);
			for (int i = 0; i < values.length; i++) {
				SQLWrappers.setString(stmt, i + 1, values[i]);
			}
			set = stmt.executeQuery();
			return set.next() ? set.getString(1).trim() : null;
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
		}
	}

	private static void insertRule(Connection conn, IData rule, String ruleID, String ruleName, String user) throws SQLException
	{
		String[] flags = { "AllowAny", "AllowSelf", "AllowAllTransactions", "AllowAllProcessingRules",
			"excludePartners", "excludeDocTypes", "excludeProcessingRules" };
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "dls.rule.insert");
			SQLWrappers.setCharString(stmt, 1, ruleID);
			SQLWrappers.setString(stmt, 2, ruleName);
			SQLWrappers.setChoppedString(stmt, 3, ValuesEmulator.getString(rule, "Description"), "DLSRule.Description");
			for (int i = 0; i < flags.length; i++) {
				SQLWrappers.setBoolean(stmt, 4 + i, "true".equals(ValuesEmulator.getString(rule, flags[i])));
			}
			SQLWrappers.setChoppedString(stmt, 11, user, "DLSRule.LastChangeUser");
			stmt.executeUpdate();
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}

	private static void insertRuleRole(Connection conn, String ruleID, String roleName, String permissions) throws SQLException
	{
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "dls.rulerole.insert");
			SQLWrappers.setCharString(stmt, 1, Counter.next());
			SQLWrappers.setCharString(stmt, 2, ruleID);
			SQLWrappers.setString(stmt, 3, roleName);
			SQLWrappers.setString(stmt, 4, permissions);
			stmt.executeUpdate();
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}

	private static void insertMember(Connection conn, String key, String ruleID, String memberID) throws SQLException
	{
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, key);
			SQLWrappers.setCharString(stmt, 1, ruleID);
			SQLWrappers.setCharString(stmt, 2, memberID);
			stmt.executeUpdate();
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}
}
