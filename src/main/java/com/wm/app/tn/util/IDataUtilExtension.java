package com.wm.app.tn.util;

import com.wm.data.IData;
import com.wm.util.coder.IDataJSONCoder;

import java.io.IOException;

/**
 * Document helpers beyond the server's IDataUtil.
 */
public class IDataUtilExtension {

	/**
	 * Parses JSON text into a document.
	 */
	public static IData extractDocumentFromJSONBytes(byte[] json) throws IOException {
		return new IDataJSONCoder().decodeFromBytes(json);
	}
}
