package com.wm.app.tn.db;

import com.wm.app.tn.tpa.TPATemplateDef;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The templates of trading partner agreements (table TPATemplate).
 */
public class TPATemplateOps
{
	private TPATemplateOps()
	{
	}

	/**
	 * @return the system template with this name and type, or null
	 */
	public static TPATemplateDef getSysTemplateByName(String name, String type) throws SQLException
	{
		List<TPATemplateDef> list = select("tpatemplate.retrieveByName", name, type);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * @return the template with this ID, or null (also for a null ID)
	 */
	public static TPATemplateDef getTemplate(String templateID) throws SQLException
	{
		if (templateID == null) {
			return null;
		}
		List<TPATemplateDef> list = select("tpatemplate.retrieveByID", templateID, null);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * @return every template
	 */
	public static List<TPATemplateDef> getAllTemplates() throws SQLException
	{
		return select("tpatemplate.getAll", null, null);
	}

	/**
	 * Adds the template, or with update replaces the name and type of the
	 * template of the same ID.
	 *
	 * @return true when a row was written
	 */
	public static boolean saveTemplate(TPATemplateDef template, boolean update) throws SQLException
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = Datastore.getConnection();
			stmt = SQLStatements.prepareStatement(conn, update ? "tpatemplate.update" : "tpatemplate.insert");
			// the insert and the update bind name, type and ID in this order
			SQLWrappers.setString(stmt, 1, template.getTemplateName());
			SQLWrappers.setString(stmt, 2, template.getType());
			SQLWrappers.setCharString(stmt, 3, template.getTemplateID());
			return stmt.executeUpdate() == 1;
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw e;
		} finally {
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * Runs the named select with up to two string binds; its columns are
	 * TemplateID, TemplateName, Type.
	 */
	private static List<TPATemplateDef> select(String key, String bind1, String bind2) throws SQLException
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = Datastore.getConnection();
			stmt = SQLStatements.prepareStatement(conn, key);
			if (bind1 != null) {
				SQLWrappers.setString(stmt, 1, bind1);
			}
			if (bind2 != null) {
				SQLWrappers.setString(stmt, 2, bind2);
			}
			rs = stmt.executeQuery();
			List<TPATemplateDef> list = new ArrayList<TPATemplateDef>();
			while (rs.next()) {
				TPATemplateDef def = new TPATemplateDef();
				def.setTemplateID(rs.getString(1));
				def.setTemplateName(rs.getString(2));
				def.setType(rs.getString(3));
				list.add(def);
			}
			return list;
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw e;
		} finally {
			SQLWrappers.close(rs);
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
	}
}
