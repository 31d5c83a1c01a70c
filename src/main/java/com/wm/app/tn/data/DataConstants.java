package com.wm.app.tn.data;

/**
 * Constants of the asset import.
 */
public class DataConstants {

	/**
	 * The kinds of import message: an asset added, an asset updated, a warning, an error, and
	 * plain information.
	 */
	public static final int IMPORT_MSG_INSERT = 0;
	public static final int IMPORT_MSG_UPDATE = 1;
	public static final int IMPORT_MSG_WARNING = 2;
	public static final int IMPORT_MSG_ERROR = 3;
	public static final int IMPORT_MSG_MESSAGE = 4;
}
