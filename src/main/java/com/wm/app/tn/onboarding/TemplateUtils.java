package com.wm.app.tn.onboarding;

import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.SQLStatements;
import com.wm.app.tn.db.SQLWrappers;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Stores and reads the onboarding templates.
 */
public class TemplateUtils {

	/**
	 * Installs the onboarding templates held in the seed data of the datastore: the documents of
	 * "onboardingTemplates" (Template documents), each stored by its template ID, replacing a
	 * template of the same ID. Seed data without templates installs nothing.
	 */
	public static void installTemplateData(IData data) throws Exception {
		IData[] templates = (IData[]) ValuesEmulator.get(data, "onboardingTemplates");
		if (templates == null || templates.length == 0) {
			return;
		}
		Connection conn = null;
		PreparedStatement del = null;
		PreparedStatement ins = null;
		boolean ok = false;
		try {
			conn = Datastore.getConnection();
			conn.setAutoCommit(false);
			del = SQLStatements.prepareStatement(conn, "onboarding.template.delete");
			ins = SQLStatements.prepareStatement(conn, "onboarding.template.insert");
			for (IData t : templates) {
				Template template = (Template) t;
				SQLWrappers.setString(del, 1, template.getTemplateId());
				del.executeUpdate();
				SQLWrappers.setString(ins, 1, template.getTemplateId());
				SQLWrappers.setBinaryStream(ins, 2, template);
				ins.executeUpdate();
			}
			conn.commit();
			ok = true;
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw e;
		} finally {
			SQLStatements.releaseStatement(del);
			SQLStatements.releaseStatement(ins);
			if (!ok) {
				SQLWrappers.rollback(conn);
			}
			SQLWrappers.setAutoCommit(conn, true);
			Datastore.releaseConnection(conn);
		}
	}
}
