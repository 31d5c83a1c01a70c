package com.wm.app.tn.route;

import com.wm.app.tn.util.TNFixedData;

import java.util.Locale;

/**
 * Pre-routing settings of a document type or a processing rule: what of a document is saved (the
 * persist option) and the custom duplicate-check service.
 *
 * A persist option is a text naming what is saved; the words "content", "attribute" and
 * "activity" (activity log), in any case, each turn one part on. "persist none", an empty option
 * and null save nothing.
 */
public class PreRoutingFlags extends TNFixedData
{
	private static final long serialVersionUID = 1L;

	private final int PERSISTOPTION_IDX = nextID();
	private final int DUPCHECKSVC_IDX = nextID();

	public PreRoutingFlags()
	{
		super(new Object[][] { { "PersistOption", null }, { "DupCheckSvc", null } });
	}

	/** True if the option saves the document's content. */
	public static boolean isPersistContent(String persistOption)
	{
		return contains(persistOption, "content");
	}

	/** True if the option saves the document's attributes. */
	public static boolean isPersistAttrib(String persistOption)
	{
		return contains(persistOption, "attribute");
	}

	/** True if the option saves the document's activity log. */
	public static boolean isPersistActLog(String persistOption)
	{
		return contains(persistOption, "activity");
	}

	private static boolean contains(String persistOption, String word)
	{
		return persistOption != null && persistOption.toLowerCase(Locale.ROOT).contains(word);
	}

	public String getPersistOption()
	{
		return (String) get(PERSISTOPTION_IDX);
	}

	public void setPersistOption(String persistOption)
	{
		set(PERSISTOPTION_IDX, persistOption);
	}

	/** The fully qualified name of the duplicate-check service, or null. */
	public String getDupCheckSvc()
	{
		return (String) get(DUPCHECKSVC_IDX);
	}

	public void setDupCheckSvc(String dupCheckSvc)
	{
		set(DUPCHECKSVC_IDX, dupCheckSvc);
	}
}
