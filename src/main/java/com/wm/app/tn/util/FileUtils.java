package com.wm.app.tn.util;

import java.io.File;
import java.io.IOException;

/**
 * File helpers of the asset import.
 */
public class FileUtils {

	/**
	 * Extracts the file packed in the zip file into a directory of its own.
	 *
	 * @return the extracted file
	 */
	public static File readZipFile(File zip) throws IOException {
		throw new UnsupportedOperationException("gap: 10");
	}

	/**
	 * Extracts the file packed in the zip bytes into a directory of its own.
	 *
	 * @return the extracted file
	 */
	public static File readZipFileFromByteArray(byte[] zip) throws IOException {
		throw new UnsupportedOperationException("gap: 10");
	}

	/**
	 * The text after the last dot of the file's name, or "" when it has none.
	 */
	public static String getFileExtension(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}
}
