package com.wm.app.tn.db;

import com.wm.app.tn.tpa.TPATemplateDef;

import java.sql.SQLException;

/**
 * The templates of trading partner agreements.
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
		throw new UnsupportedOperationException("gap: 7");
	}
}
