package com.wm.app.tn.payload.storage.minio;

import static com.wm.app.tn.payload.storageconstant.MINIOStorageLiterals.MINIO_ACCESS_KEY;
import static com.wm.app.tn.payload.storageconstant.MINIOStorageLiterals.MINIO_ENDPOINT;
import static com.wm.app.tn.payload.storageconstant.MINIOStorageLiterals.MINIO_SECRET_KEY;
import static com.wm.app.tn.payload.storageconstant.MINIOStorageLiterals.MINIO_STORAGE_BUCKET;

import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.payload.exception.StorageException;

import io.minio.BucketExistsArgs;
import io.minio.MakeBucketArgs;
import io.minio.MinioClient;

import org.apache.commons.lang.StringUtils;

/**
 * The MINIOConfiguration
 */
public class MINIOConfiguration {

    /**
     * Unique instance of MINIOConfiguration.
     */
    private static volatile MINIOConfiguration instance;

    /**
     * The Access key of minio storage.
     */
    private String accessKey;

    /**
     * The Secret key of minio storage.
     */
    private String secretKey;

    /**
     * The End point of minio storage.
     */
    private String endPoint;

    /**
     * The Bucket name of minio storage.
     */
    private String bucket;

    /**
     * The minio client of minio storage
     */
    private MinioClient minioClient;

    /**
     * Instantiates a new MINIO configuration.
     */
    private MINIOConfiguration() throws StorageException {
        // Setup runs inside the constructor, so if it throws, getInstance stores nothing and the
        // next call tries again.
        init();
    }

    /**
     * method to initialize connection configuration for MINIO.
     *
     * @throws StorageException the storage exception
     */
    private void init() throws StorageException {

        // Environment values are read once per instance; later changes are not picked up by the
        // singleton.
        this.accessKey = getStorageAccessKey();
        this.secretKey = getStorageSecretKey();
        this.bucket = getStorageBucket();
        this.endPoint = getStorageEndPoint();

        // validateAccessParameters either returns true or throws, so this block always runs when
        // the call returns.
        if (validateAccessParameters(accessKey, secretKey, bucket, endPoint)) {

            try {
                // The bucket is checked and created once, when the singleton is built, not on each
                // request.
                this.minioClient = MinioClient.builder().endpoint(endPoint).credentials(accessKey, secretKey).build();
                boolean bucketExists = minioClient.bucketExists(BucketExistsArgs.builder().bucket(bucket).build());
                if (!bucketExists) {
                    minioClient.makeBucket(MakeBucketArgs.builder().bucket(bucket).build());
                }
            } catch (Exception exp) {
                // Connection, credential and bucket failures all end here; only the message is
                // carried into the StorageException.
                SystemLog2.logError(0, 4109, new String[]{exp.getMessage()});
                SystemLog2.logError(exp);
                throw new StorageException(SystemLog2.serverFormat(0, 4109, new String[]{exp.getMessage()}));
            }
        }
    }

    /**
     * Get End point of minio storage
     *
     * @return the endpoint
     */
    public String getEndPoint() {
        return endPoint;
    }

    /**
     * Gets bucket name from configration
     *
     * @return bucket
     */
    public String getBucket() {
        return bucket;
    }

    /**
     * get minio client instance from configuration
     *
     * @return minio client
     */
    public MinioClient getMinioClient() {
        return minioClient;
    }

    /**
     * Get the unique instance of MINIOConfiguration.
     *
     * @return the instance
     */
    public static synchronized MINIOConfiguration getInstance() throws StorageException {
        // Synchronized, so at most one instance is built even with concurrent first calls.
        if (instance == null) {
            instance = new MINIOConfiguration();
        }
        return instance;
    }

    /**
     * method to validate all the access parameters that are being used for connection
     *
     * @param accessKey the access Key
     * @param secretKey the secret Key
     * @param bucket    the bucket name
     * @param endPoint  the endPoint name
     * @return the boolean
     * @throws StorageException the storage exception
     */
    private static boolean validateAccessParameters(String accessKey, String secretKey, String bucket, String endPoint) throws StorageException {
        // validate access parameters for null and empty
        if (!StringUtils.isEmpty(accessKey) && !StringUtils.isEmpty(secretKey) && !StringUtils.isEmpty(bucket) && !StringUtils.isEmpty(endPoint)) {
            // All four values must be non-empty; values are trimmed first, so whitespace-only
            // settings are rejected too.
            return true;
        }
        // Missing settings are both logged and thrown with code 4110.
        SystemLog2.logError(0, 4110);
        throw new StorageException(SystemLog2.serverFormat(0, 4110));
    }

    /**
     * method to fetch provided value in system variables
     *
     * @param variableName the variable name
     * @return the value
     */
    private static String getSystemEnvValue(String variableName) {

        String value = null;

        try {
            // An unset variable makes getenv return null, so trim throws; the catch logs it and
            // the method returns null.
            value = System.getenv(variableName).trim();
        } catch (Exception exp) {
            SystemLog2.logError("Configure MINIO " + variableName + " environment variable properly.");
            SystemLog2.logError(exp);
        }

        return value;
    }

    /**
     * Gets storage access key.
     *
     * @return the storage access key
     */
    private String getStorageAccessKey() {
        return getSystemEnvValue(MINIO_ACCESS_KEY);
    }

    /**
     * Gets storage secret key.
     *
     * @return the storage secret key
     */
    private String getStorageSecretKey() {
        return getSystemEnvValue(MINIO_SECRET_KEY);
    }

    /**
     * Gets storage bucket.
     *
     * @return the storage bucket
     */
    private String getStorageBucket() {
        return getSystemEnvValue(MINIO_STORAGE_BUCKET);
    }

    /**
     * Gets storage end point.
     *
     * @return the storage end point
     */
    private String getStorageEndPoint() {
        return getSystemEnvValue(MINIO_ENDPOINT);
    }

    @Override
    public String toString() {
        // The access and secret keys are left out of the text form.
        return "MINIOConfiguration{" +
                "endPoint='" + endPoint + '\'' +
                ", bucket='" + bucket + '\'' +
                '}';
    }
}
