package com.wm.app.tn.deployer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reads the names of the assets of a deployment (ACDL) that go from the repository to the
 * runtime. An asset name is "kind:id:encoded name"; the encoded name is the URL-safe Base64 (UTF-8)
 * of the corporation name (or agreement ID), followed, for a partner with an organizational unit,
 * by "." and the URL-safe Base64 of the unit's name.
 */
public class RepoToRuntimeUtil {

	/**
	 * The parts of an asset name; element 2 is the encoded name of the asset.
	 */
	public static String[] parseAsset(String assetName) {
		return assetName.split(":", 3);
	}

	/**
	 * The decoded parts of an encoded asset name: element 0 is the corporation name (or agreement
	 * ID), element 1 the organizational unit name, null when there is none.
	 */
	public static String[] decodeAssetName(String encodedName) {
		String[] parts = encodedName.split("\\.", 2);
		String[] names = new String[2];
		for (int i = 0; i < parts.length; i++) {
			names[i] = new String(Base64.getUrlDecoder().decode(parts[i]), StandardCharsets.UTF_8);
		}
		return names;
	}
}
