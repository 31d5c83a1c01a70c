package com.wm.app.tn.data;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.util.PasswordHelper;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

/**
 * The services that the import runs through: wm.tn.access:createPartnerAccount, which gives a
 * partner's user a server account with a password from PasswordHelper, and wm.tn.doctype:list,
 * whose refresh reloads the document type cache of BizDocTypeStore.
 */
public final class ImportServices
{
	private ImportServices()
	{
	}

	public static void register()
	{
		Service.register("wm.tn.access:createPartnerAccount", ImportServices::createPartnerAccount);
		Service.register("wm.tn.doctype:list", ImportServices::listDocTypes);
	}

	/**
	 * In: username, partnerID, callFrom. Out: password, the new account's password; none when the
	 * user already has an account, which is kept.
	 */
	private static IData createPartnerAccount(IData pipe) throws Exception
	{
		String username = ValuesEmulator.getString(pipe, "username");
		String password = null;
		if (UserManager.getUser(username) == null) {
			password = PasswordHelper.makePassword();
			IData user = IDataFactory.create();
			ValuesEmulator.put(user, "username", username);
			ValuesEmulator.put(user, "password", password);
			Service.doInvoke("wm.server.access", "userAdd", user);
		}
		ValuesEmulator.put(pipe, "password", password);
		return pipe;
	}

	/**
	 * In: refresh ("true" reloads the cache from the datastore) and includeDeleted.
	 */
	private static IData listDocTypes(IData pipe) throws Exception
	{
		if ("true".equals(ValuesEmulator.getString(pipe, "refresh")))
			BizDocTypeStore.fillCache(true);
		return pipe;
	}
}
