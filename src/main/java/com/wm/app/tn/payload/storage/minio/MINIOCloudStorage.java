/*
 * Implements the cloud storage contract for MINIO: save and get delegate to a new
 * MINIOPayloadAdapter per call, and getConnection returns the client of the shared
 * MINIOConfiguration singleton.
 */
package com.wm.app.tn.payload.storage.minio;

import com.wm.app.tn.payload.adapter.PayloadAdapter;
import com.wm.app.tn.payload.adapter.minio.MINIOPayloadAdapter;
import com.wm.app.tn.payload.model.StoragePayload;
import com.wm.app.tn.payload.storage.CloudStorage;

import java.io.InputStream;

/**
 * The MINIO cloud storage.
 */
public class MINIOCloudStorage extends CloudStorage {

    /**
     * The MINIO configration.
     */
    MINIOConfiguration minioConfiguration = null;

    @Override
    public Object getConnection() throws Exception {
        // The field is set only here, so it stays null until getConnection runs; missing settings
        // surface as StorageException.
        minioConfiguration = MINIOConfiguration.getInstance();
        return minioConfiguration.getMinioClient();
    }

    @Override
    public String savePayload(StoragePayload transactionPayload) throws Exception {
        PayloadAdapter minioPayload = new MINIOPayloadAdapter();
        return minioPayload.savePayload(transactionPayload);
    }

    @Override
    public InputStream getPayload(StoragePayload transactionPayload) throws Exception {
        PayloadAdapter minioPayload = new MINIOPayloadAdapter();
        return minioPayload.getPayload(transactionPayload);
    }


    @Override
    public String generateStorageEndpoint(StoragePayload transactionPayload) {
        // Document ID D1 and part name xml give D1/xml.
        String storageEndPoint = transactionPayload.getDocId() + "/" + transactionPayload.getPartName();
        return storageEndPoint;
    }
}
