package com.wm.app.tn.data;

/**
 * What the import did with one asset: the kind of message (a DataConstants.IMPORT_MSG_ value),
 * its text and stack trace, the import status and severity, and the asset that refers to this one
 * when a dependency is concerned.
 */
public class ExtendedImportMessage extends ImportMessage {
	private static final long serialVersionUID = 1L;

	private int status;
	private String message;
	private String stackTrace;
	private String severity;
	private String importStatus;
	private ImportMessage referredBy;

	public ExtendedImportMessage(String assetType, String id, String name, int status, String message,
			ImportMessage referredBy) {
		super(assetType, id, name);
		this.status = status;
		this.message = message;
		this.referredBy = referredBy;
	}

	/**
	 * The kind of message, a DataConstants.IMPORT_MSG_ value.
	 */
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getStackTrace() {
		return stackTrace;
	}

	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}

	/**
	 * "info", "warning" or "error".
	 */
	public String getSeverity() {
		return severity;
	}

	public void setSeverity(String severity) {
		this.severity = severity;
	}

	/**
	 * What became of the asset, such as "added", "updated" or "missing-dependency".
	 */
	public String getImportStatus() {
		return importStatus;
	}

	public void setImportStatus(String importStatus) {
		this.importStatus = importStatus;
	}

	/**
	 * The asset that refers to this one, or null.
	 */
	public ImportMessage getReferredBy() {
		return referredBy;
	}

	public void setReferredBy(ImportMessage referredBy) {
		this.referredBy = referredBy;
	}
}
