package com.wm.app.tn.util;

import com.wm.data.IData;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.IDataXMLCoder;

import java.io.IOException;

/**
 * Encodes documents to bytes and back, with the server's coders.
 */
public class IDataCodingUtil {

	/**
	 * The document in the binary form; decoding it gives a deep copy.
	 */
	public static byte[] binEncode(IData data) throws IOException {
		return new IDataBinCoder().encodeToBytes(data);
	}

	public static IData binDecode(byte[] bytes) throws IOException {
		return new IDataBinCoder().decodeFromBytes(bytes);
	}

	/**
	 * The document in the XML form.
	 */
	public static byte[] xmlEncode(IData data) throws IOException {
		return new IDataXMLCoder().encodeToBytes(data);
	}
}
