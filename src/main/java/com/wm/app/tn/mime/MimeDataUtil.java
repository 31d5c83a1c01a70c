package com.wm.app.tn.mime;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.err.SystemLog2;

/**
 * Helpers of the MIME services.
 */
public class MimeDataUtil {

	/**
	 * Always throws a ServiceException whose message is the text of the given message number of
	 * the facility.
	 */
	public static void throwException(int facility, String code) throws ServiceException {
		throwException(facility, code, null);
	}

	/**
	 * Always throws a ServiceException whose message is the text of the given message number of
	 * the facility, formatted with the arguments.
	 */
	public static void throwException(int facility, String code, String[] args) throws ServiceException {
		throw new ServiceException(SystemLog2.clientFormat(facility, Integer.parseInt(code), args));
	}
}
