/*
 * Single entry point for storage: picks the backend from the payload, builds the backend-specific
 * payload and dispatches to save or get.
 */
package com.wm.app.tn.payload.facade;

import com.wm.app.tn.payload.model.MINIOStoragePayload;
import com.wm.app.tn.payload.model.StoragePayload;
import com.wm.app.tn.payload.storage.CloudStorage;
import com.wm.app.tn.payload.storage.minio.MINIOCloudStorage;

import java.util.Map;

public class StorageFacade {

    public static Object managePayload(StoragePayload transactionPayload) throws Exception {

        Object result = null;
        Object storageClient = null;
        String storageEndpoint = null;
        CloudStorage cloudStorage = null;
        Map<String, String> payloadMetadata = null;

        // Only MINIO is handled, so any other storage returns null; a null storage throws
        // NullPointerException from the switch.
        switch (transactionPayload.getStorage()) {
            case MINIO:
                // A new backend object is created on every call and asked for a fresh connection
                // each time.
                cloudStorage = new MINIOCloudStorage();

                storageClient = cloudStorage.getConnection();

                storageEndpoint = cloudStorage.generateStorageEndpoint(transactionPayload);

                payloadMetadata = cloudStorage.generatePayloadMetadata(transactionPayload);

                // Endpoint and metadata must be computed before this point because the constructor
                // takes them; it also fixes the bucket from configuration.
                MINIOStoragePayload minioStoragePayload = new MINIOStoragePayload(transactionPayload, storageClient, storageEndpoint, payloadMetadata);

                // Operations other than SAVE and GET leave the result null.
                switch (transactionPayload.getOperation()) {
                    case SAVE:
                        result = cloudStorage.savePayload(minioStoragePayload);
                        break;
                    case GET:
                        result = cloudStorage.getPayload(minioStoragePayload);
                        break;
                }
        }
        // The caller must cast the result according to the operation it requested.
        return result;
    }

}
