package com.wm.app.tn.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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
		try (InputStream in = new FileInputStream(zip)) {
			return extract(in);
		}
	}

	/**
	 * Extracts the file packed in the zip bytes into a directory of its own.
	 *
	 * @return the extracted file
	 */
	public static File readZipFileFromByteArray(byte[] zip) throws IOException {
		return extract(new ByteArrayInputStream(zip));
	}

	/**
	 * Writes the first file entry of the zip, under its base name, into a new temporary
	 * directory. A zip without a file entry (or no zip at all) is an IOException.
	 */
	private static File extract(InputStream in) throws IOException {
		ZipInputStream zin = new ZipInputStream(in);
		ZipEntry entry = zin.getNextEntry();
		while (entry != null && entry.isDirectory()) {
			entry = zin.getNextEntry();
		}
		if (entry == null) {
			throw new IOException("The zip file holds no file.");
		}
		File dir = Files.createTempDirectory("tnimport").toFile();
		File file = new File(dir, new File(entry.getName()).getName());
		Files.copy(zin, file.toPath());
		return file;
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
