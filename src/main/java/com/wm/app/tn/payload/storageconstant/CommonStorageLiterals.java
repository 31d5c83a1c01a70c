package com.wm.app.tn.payload.storageconstant;

/**
 * MIMETYPE, CONTENT_LENGTH and PARTINDEX are the metadata keys CloudStorage writes;
 * B2B_PAYLOAD_STORE, TENANT_ID and TENANT_SUBDOMAIN are environment variable names PayloadUtil
 * reads. Changing a value changes the stored key or the variable read.
 */
public final class CommonStorageLiterals {

	/**
	 * Holds constants only and is never instantiated.
	 */
	private CommonStorageLiterals() {
	}
	
	/**
	 * The Constant FORWARD_SLASH.
	 */
	public static final String FORWARD_SLASH = "/";

	/**
	 * The Constant TENANT_ID.
	 */
	public static final String TENANT_ID = "TENANT_ID";

	/**
	 * The Constant TENANT_SUBDOMAIN.
	 */
	public static final String TENANT_SUBDOMAIN = "tenant_subdomain";

	/**
	 * The Constant MIMETYPE.
	 */
	public static final String MIMETYPE = "MimeType";

	/**
	 * The Constant CONTENT_LENGTH.
	 */
	public static final String CONTENT_LENGTH = "Content-Length";

	/**
	 * The Constant PARTINDEX.
	 */
	public static final String PARTINDEX = "partindex";

	/**
	 * The Constant B2B_PAYLOAD_STORE.
	 */
	public static final String B2B_PAYLOAD_STORE = "B2B_PAYLOAD_STORE";

	/**
	 * The Constant TENANTID.
	 */
	public static final String TENANTID = "tenantId";

	/**
	 * The Constant TENANTSUBDOMAIN.
	 */
	public static final String TENANTSUBDOMAIN = "tenantSubDomain";

	/** constant for boolean value true */
	public static final String BOOLEAN_TRUE = "true";

	/**
	 * The Constant SUCCESS_CODE_200.
	 */
	public static final String SUCCESS_CODE_200 = "200";

	/**
	 * The Constant FAILURE_CODE_500.
	 */
	public static final String FAILURE_CODE_500 = "500";

	/**
	 * The Constant PAYLOAD_SAVE.
	 */
	public static final String PAYLOAD_SAVE = "save";

	/**
	 * The Constant PAYLOAD_GET.
	 */
	public static final String PAYLOAD_GET = "get";
}
