/*
 * Wraps a StoragePayload with the MinIO client, object endpoint and bucket that
 * MINIOPayloadAdapter needs to build its requests.
 */
package com.wm.app.tn.payload.model;

import com.wm.app.tn.payload.exception.StorageException;
import com.wm.app.tn.payload.storage.minio.MINIOConfiguration;

import io.minio.MinioClient;

import java.util.Map;

public class MINIOStoragePayload extends StoragePayload {

    /**
     * Held as Object so the facade can pass the connection untyped; a value that is not a
     * MinioClient fails with ClassCastException on the first getClient call.
     */
    private Object client;

    private String endpoint;

    private String bucket;

    public MINIOStoragePayload(StoragePayload storagePayload, Object client, String endpoint, Map<String, String> payloadMetadata) throws StorageException {
        super(storagePayload);
        this.client = client;
        this.endpoint = endpoint;
        // The bucket is read from the configuration singleton once, at construction; only
        // setBucket changes it afterwards.
        this.bucket = MINIOConfiguration.getInstance().getBucket();
        // Assigned here because the parent copy constructor does not copy metadata.
        this.payloadMetadata = payloadMetadata;
    }

    public MinioClient getClient() {
        MinioClient minioClient = (MinioClient) client;
        return  minioClient;
    }

    public void setClient(Object client) {
        this.client = client;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }


    /**
     * Prints only this class's three fields, with the client shown through its own toString.
     */
    @Override
    public String toString() {
        return "MINIOStoragePayload{" +
                "client=" + client +
                ", endpoint='" + endpoint + '\'' +
                ", bucket='" + bucket + '\'' +
                '}';
    }
}
