package com.wm.app.tn.deployer;

/**
 * Reads the names of the assets of a deployment (ACDL) that go from the repository to the
 * runtime.
 */
public class RepoToRuntimeUtil {

	/**
	 * The parts of an asset name; element 2 is the encoded name of the asset.
	 */
	public static String[] parseAsset(String assetName) {
		throw new UnsupportedOperationException("gap: 10");
	}

	/**
	 * The decoded parts of an encoded asset name: element 0 is the corporation name (or agreement
	 * ID), element 1 the organizational unit name.
	 */
	public static String[] decodeAssetName(String encodedName) {
		throw new UnsupportedOperationException("gap: 10");
	}
}
