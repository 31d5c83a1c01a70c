package com.wm.app.tn.resources;

import java.util.ResourceBundle;

/**
 * The names under which the product and its logging facilities are registered with the
 * server's journal log. The texts are those of GeneralMsgRes 1126-1134 and 1163.
 */
public class TNFacilitiesBundle {

	private static final ResourceBundle GENERAL = new GeneralMsgRes();

	public static final String tnCompDesc = GENERAL.getString("1126");
	public static final String facDatabase = GENERAL.getString("1127");
	public static final String facDocument = GENERAL.getString("1128");
	public static final String facGeneral = GENERAL.getString("1129");
	public static final String facPartner = GENERAL.getString("1130");
	public static final String facQuery = GENERAL.getString("1131");
	public static final String facRouting = GENERAL.getString("1132");
	public static final String facSecurity = GENERAL.getString("1133");
	public static final String facWebMngr = GENERAL.getString("1134");
	public static final String facEDI = GENERAL.getString("1163");
}
