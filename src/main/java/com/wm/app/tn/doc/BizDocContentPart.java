package com.wm.app.tn.doc;

import java.io.Serializable;

/**
 * One named part of a document's content. Its bytes are held in memory, or elsewhere as named by
 * its storage type and storage reference (a "tspace" part refers to a tspace Reservation).
 */
public class BizDocContentPart implements Serializable {
	private static final long serialVersionUID = 1L;

	private String partName;
	private String mimeType;
	private byte[] bytes;
	private int partIndex;
	private int length;
	private String storageType;
	private Object storageRef;

	/**
	 * A part held in memory.
	 */
	public BizDocContentPart(String partName, String mimeType, byte[] bytes, int partIndex) {
		this.partName = partName;
		this.mimeType = mimeType;
		this.bytes = bytes;
		this.partIndex = partIndex;
		this.length = bytes == null ? 0 : bytes.length;
	}

	/**
	 * A part held in storage.
	 *
	 * @param length the number of bytes, or -1 when not known
	 * @param storageType how the part is stored, such as "tspace"
	 * @param storageRef what the part is stored in, such as a tspace Reservation
	 */
	public BizDocContentPart(String partName, String mimeType, int partIndex, int length, String storageType,
			Object storageRef) {
		this.partName = partName;
		this.mimeType = mimeType;
		this.partIndex = partIndex;
		this.length = length;
		this.storageType = storageType;
		this.storageRef = storageRef;
	}

	public String getPartName() {
		return partName;
	}

	public String getMimeType() {
		return mimeType;
	}

	/**
	 * The bytes of a part held in memory; null for a part held in storage.
	 */
	public byte[] getBytes() {
		return bytes;
	}

	public int getPartIndex() {
		return partIndex;
	}

	/**
	 * The number of bytes, or -1 when not known.
	 */
	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	/**
	 * How the part is stored: null for a part held in memory.
	 */
	public String getStorageType() {
		return storageType;
	}

	public Object getStorageRef() {
		return storageRef;
	}
}
