package com.wm.app.tn.payload.storageconstant;

/**
 * The values are environment variable names; for example, MINIO_ENDPOINT reads STORAGE_ENDPOINT.
 */
public final class MINIOStorageLiterals {
	
	/**
	 * Holds constants only and is never instantiated.
	 */
	private MINIOStorageLiterals() {
	}
	
	/**
	 * The Constant MINIO_ENDPOINT.
	 */
	public static final String MINIO_ENDPOINT = "STORAGE_ENDPOINT";
	
	/**
	 * The Constant MINIO_ACCESS_KEY.
	 */
	public static final String MINIO_ACCESS_KEY = "STORAGE_ACCESS_KEY";
	
	/**
	 * The Constant MINIO_SECRET_KEY.
	 */
	public static final String MINIO_SECRET_KEY = "STORAGE_SECRET_KEY";
	
	/**
	 * The Constant MINIO_STORAGE_BUCKET.
	 */
	public static final String MINIO_STORAGE_BUCKET = "STORAGE_BUCKET";
	
	/**
	 * The Constant MINIO_BUCKET_REGION.
	 */
	public static final String MINIO_BUCKET_REGION = "STORAGE_BUCKET_REGION";
	
	/**
	 * The Constant MINIO_API_PUTOBJECT.
	 */
	public static final String MINIO_API_PUTOBJECT = "putObject";
	
	/**
	 * The Constant MINIO_API_GETOBJECT.
	 */
	public static final String MINIO_API_GETOBJECT = "getObject";
	
}
