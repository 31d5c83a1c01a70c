package com.wm.app.tn.db;

import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.profile.ProfileSummary;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * The summaries of partner profiles, and questions about them. The preferred protocol of a
 * summary is the delivery of the partner's first primary destination, "Primary " + its protocol.
 */
public class ProfileSummaryOps
{
	private ProfileSummaryOps()
	{
	}

	/**
	 * @return true when the profile with this corporation and unit name is deleted
	 */
	public static boolean isProfileDeletedByCorpNameAndUnit(String corporationName, String orgUnitName)
	{
		try {
			Boolean deleted = getDeletedFlag(corporationName, orgUnitName);
			return deleted != null && deleted.booleanValue();
		} catch (SQLException e) {
			SystemLog2.logError(e);
			return false;
		}
	}

	/**
	 * @return true when no other profile has this corporation and unit name
	 */
	public static boolean isDisplayNameUnique(String corporationName, String orgUnitName)
	{
		try {
			Boolean deleted = getDeletedFlag(corporationName, orgUnitName);
			return deleted == null || deleted.booleanValue();
		} catch (SQLException e) {
			SystemLog2.logError(e);
			return false;
		}
	}

	/**
	 * @return partner id to summary, deleted profiles included
	 */
	public static Hashtable<String, ProfileSummary> getSummaries() throws SQLException
	{
		Hashtable<String, ProfileSummary> summaries = new Hashtable<String, ProfileSummary>();
		Connection conn = Datastore.getConnection();
		PreparedStatement stmt = null;
		ResultSet set = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "profile.summary.select.all");
			set = stmt.executeQuery();
			while (set.next()) {
				ProfileSummary summary = readSummary(set);
				summaries.put(summary.getProfileID(), summary);
			}
			return summaries;
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw e;
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * @return the summary of the partner, or null
	 */
	public static ProfileSummary getSummary(String partnerID) throws SQLException
	{
		return selectSummary("profile.summary.select", partnerID);
	}

	/**
	 * @return the summary of the partner with this display name, a live one before a deleted
	 *         one; null when there is none
	 */
	public static ProfileSummary getSummaryByName(String displayName) throws SQLException
	{
		return selectSummary("profile.summary.select.byname", displayName);
	}

	/**
	 * @return the partner id of the enterprise profile, or null
	 */
	public static String getMyID() throws SQLException
	{
		Connection conn = Datastore.getConnection();
		PreparedStatement stmt = null;
		ResultSet set = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "profile.summary.myid");
			set = stmt.executeQuery();
			return set.next() ? set.getString(1).trim() : null;
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw e;
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * The display name made of the corporation and unit name, as ProfileSummary makes it.
	 */
	static String displayName(String corporationName, String orgUnitName)
	{
		ProfileSummary summary = new ProfileSummary();
		summary.setCorporationName(corporationName);
		summary.setOrgUnitName(orgUnitName);
		return summary.getDisplayName();
	}

	private static ProfileSummary selectSummary(String key, String value) throws SQLException
	{
		Connection conn = Datastore.getConnection();
		PreparedStatement stmt = null;
		ResultSet set = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, key);
			SQLWrappers.setString(stmt, 1, value);
			set = stmt.executeQuery();
			return set.next() ? readSummary(set) : null;
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw e;
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * Reads PartnerID, CorporationName, OrgUnitName, Deleted and the primary protocol.
	 */
	private static ProfileSummary readSummary(ResultSet set) throws SQLException
	{
		ProfileSummary summary = new ProfileSummary();
		summary.setProfileID(set.getString(1).trim());
		summary.setCorporationName(set.getString(2));
		summary.setOrgUnitName(set.getString(3));
		summary.setDeleted(SQLWrappers.getBoolean(set, 4));
		String protocol = set.getString(5);
		summary.setPreferredProtocol(protocol == null ? null : "Primary " + protocol);
		return summary;
	}

	/**
	 * @return the deleted flag of the profile with these names, a live profile before a deleted
	 *         one; null when there is none
	 */
	private static Boolean getDeletedFlag(String corporationName, String orgUnitName) throws SQLException
	{
		Connection conn = Datastore.getConnection();
		PreparedStatement stmt = null;
		ResultSet set = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "profile.summary.select.bynames");
			SQLWrappers.setString(stmt, 1, corporationName);
			SQLWrappers.setString(stmt, 2, orgUnitName);
			set = stmt.executeQuery();
			return set.next() ? Boolean.valueOf(SQLWrappers.getBoolean(set, 1)) : null;
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw e;
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
	}
}
