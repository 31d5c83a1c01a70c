package com.wm.app.tn.payload.storage;

import static com.wm.app.tn.payload.storageconstant.CommonStorageLiterals.CONTENT_LENGTH;
import static com.wm.app.tn.payload.storageconstant.CommonStorageLiterals.MIMETYPE;
import static com.wm.app.tn.payload.storageconstant.CommonStorageLiterals.PARTINDEX;

import com.wm.app.tn.payload.model.StoragePayload;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The CloudStorage redirect the call to appropriate cloud provider class.
 */
public abstract class CloudStorage {

    /**
     * This method returnSpecific cloud provider based connectionobject.
     *
     * @return {@link Object}
     * @throws Exception generic exception
     */
    public abstract Object getConnection() throws Exception;

    /**
     * This method will save the payload to storage.
     *
     * @param transactionPayload the transaction payload
     * @return {@link String}
     * @throws Exception generic exception
     */
    public abstract String savePayload(StoragePayload transactionPayload) throws Exception;

    /**
     * This method will fetch the payload from storage.
     *
     * @param transactionPayload the transaction payload
     * @return the payload
     * @throws Exception generic exception
     */
    public abstract InputStream getPayload(StoragePayload transactionPayload) throws Exception;


    /**
     * method will generate the storage endpoint based on cloud provider that will be used while saving and fetching the payload.
     *
     * @param transactionPayload the transaction payload
     * @return the storage endpoint
     */
    public String generateStorageEndpoint(StoragePayload transactionPayload) {
        // Returns null unless a provider overrides it, so callers must handle a null endpoint.
        return null;
    }

    /**
     * method generate metadata of payload.
     *
     * @param transactionPayload the transaction payload
     * @return the map
     */
    public Map generatePayloadMetadata(StoragePayload transactionPayload) {

        // The map is an anonymous HashMap subclass, so it holds a reference to this CloudStorage
        // instance and its class is not plain HashMap.
        Map<String, String> payloadMetadataMap = new HashMap<String, String>(){{
            // HashMap accepts null values, so a null mime type is stored as null rather than
            // failing.
            put(MIMETYPE, transactionPayload.getMimeType());
            // Length and part index are stored as text; for example, a length of 1024 becomes
            // "1024".
            put(CONTENT_LENGTH, String.valueOf(transactionPayload.getContentLength()));
            put(PARTINDEX,  String.valueOf(transactionPayload.getPartIndex()));
        }};

        return payloadMetadataMap;
    }

}
