/*
 * Holds the type, id and name that identify one asset of an import; ExtendedImportMessage builds
 * on it with the outcome, and an instance also serves as the referring asset in its referredBy.
 */
package com.wm.app.tn.data;

import java.io.Serializable;

/**
 * Names an asset of an import: its type, id and name.
 */
public class ImportMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	private String assetType;
	private String id;
	private String name;

	/**
	 * Keeps the three values as given, nulls included, without any check.
	 */
	public ImportMessage(String assetType, String id, String name) {
		this.assetType = assetType;
		this.id = id;
		this.name = name;
	}

	public String getAssetType() {
		return assetType;
	}

	public void setAssetType(String assetType) {
		this.assetType = assetType;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
