package com.wm.app.tn.profile;

import com.wm.app.b2b.server.Service;
import com.wm.app.tn.db.ProfileFldOps;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.sql.SQLException;

/**
 * The profile service wm.tn.profile:getExtendedFields, through which ValidationWrapper reads the
 * extended fields of the partner it validates. It hands on to ProfileFldOps.
 */
public final class ProfileServices
{
	private ProfileServices()
	{
	}

	public static void register()
	{
		Service.register("wm.tn.profile:getExtendedFields", ProfileServices::getExtendedFields);
	}

	/**
	 * In: partnerID. Out: fields, the partner's extended fields.
	 */
	private static IData getExtendedFields(IData pipe) throws SQLException
	{
		String partnerID = ValuesEmulator.getString(pipe, "partnerID");
		ValuesEmulator.put(pipe, "fields",
				ProfileFldOps.getExtFldsForPartner(partnerID).toArray(new ExtendedProfileField[0]));
		return pipe;
	}
}
