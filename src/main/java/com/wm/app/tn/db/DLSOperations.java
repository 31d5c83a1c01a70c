package com.wm.app.tn.db;

import com.wm.data.IData;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

/**
 * Data level security rules: which processing rules, partners and document
 * types the members of a role may see.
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
	 * Adds (or, with update, replaces) the rule described by rule.
	 *
	 * @param user the name recorded as the one who made the change
	 */
	public static AddResults add(IData rule, boolean update, String user) throws SQLException
	{
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * Deletes the rules ruleIDs; the names of the deleted rules are added to deletedNames.
	 *
	 * @param user the name recorded as the one who made the change
	 */
	public static void deleteRules(String[] ruleIDs, Set<String> deletedNames, String user) throws SQLException
	{
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * @return the id of the rule with this name, or null
	 */
	public static String getRuleID(String ruleName) throws SQLException
	{
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * @return the id of the association of the role with the rule, or null
	 */
	public static String getRuleRoleID(Connection conn, String roleName, String ruleID) throws SQLException
	{
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * @return the id of the partner with this corporation and unit name, or null
	 */
	public static String fetchPartnerID(Connection conn, String corporationName, String orgUnitName) throws SQLException
	{
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * @return the id of the document type with this name, or null
	 */
	public static String fetchBizDocTypeDefID(Connection conn, String docTypeName) throws SQLException
	{
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * @return the id of the processing rule with this name, or null
	 */
	public static String fetchProcessingRuleByID(Connection conn, String ruleName) throws SQLException
	{
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * @param exclude false for the processing rules that the roles may see, true
	 *                for those they may not see
	 * @return the processing rule ids; null when the roles have no such list
	 */
	public static String[] getProcRulesWithExcludeOption(String[] roles, boolean exclude) throws SQLException
	{
		throw new UnsupportedOperationException("gap: 5");
	}
}
