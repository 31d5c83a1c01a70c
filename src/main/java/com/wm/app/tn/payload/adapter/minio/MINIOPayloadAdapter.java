/*
 * Stores payloads in a MinIO bucket and fetches them back, using the payload's endpoint as the
 * object name. Each call needs a MINIOStoragePayload that already carries the client, bucket,
 * endpoint and metadata. Each call times only the client request and records exactly one
 * cloud-storage statistics entry, "200" on success or "500" otherwise, with the elapsed
 * milliseconds. Client failures are logged, then rethrown as StorageException.
 */
package com.wm.app.tn.payload.adapter.minio;

import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.payload.adapter.PayloadAdapter;
import com.wm.app.tn.payload.exception.StorageException;
import com.wm.app.tn.payload.model.MINIOStoragePayload;
import com.wm.app.tn.payload.model.StoragePayload;
import com.wm.app.tn.stats.B2BStatisticsImpl;

import io.minio.GetObjectArgs;
import io.minio.GetObjectResponse;
import io.minio.MinioClient;
import io.minio.ObjectWriteResponse;
import io.minio.PutObjectArgs;

import java.io.InputStream;

public class MINIOPayloadAdapter implements PayloadAdapter {

    @Override
    public String savePayload(StoragePayload transactionPayload) throws StorageException {

        // Only a MINIOStoragePayload carries the client, bucket and endpoint that the request
        // below needs.
        MINIOStoragePayload payload = null;
        if (transactionPayload instanceof MINIOStoragePayload) {
            payload = (MINIOStoragePayload) transactionPayload;
        }

        // A part size of -1 leaves part sizing to the MinIO client, which derives it from the
        // content length, so the length must be the real size of the stream.
        PutObjectArgs putObjArgs = PutObjectArgs.builder().stream(payload.getPayload(), payload.getContentLength(), -1)
                .bucket(payload.getBucket())
                .object(payload.getEndpoint())
                .contentType(payload.getMimeType())
                .userMetadata(payload.getPayloadMetadata())
                .build();

        ObjectWriteResponse result = null;
        MinioClient client = payload.getClient();

        // Timing starts after the arguments are built, so the recorded duration covers the upload
        // request alone.
        long startTime = System.currentTimeMillis();
        boolean succeeded = false;

        try {
            result = client.putObject(putObjArgs);
            // Success means a non-empty ETag; a null or empty ETag is recorded as "500", yet the
            // method still returns that ETag.
            if (result.etag() != null && !result.etag().isEmpty()) {
                succeeded = true;
            }

         } catch(Exception e){
            // The failure path records its own "500" entry because throwError always throws, so
            // the statistics after the try block run only when no exception occurred.
            long endTime = System.currentTimeMillis();
            B2BStatisticsImpl.addCloudStorageStats(payload.getEndpoint(),
                    "save", transactionPayload.getDocId(),
                    "500", endTime - startTime);

            // The exception is logged before the throw because the StorageException carries only
            // the formatted message text, not the original exception as cause.
            logException("putObject", e);
            throwError("putObject", e);
        }

        long endTime = System.currentTimeMillis();
        B2BStatisticsImpl.addCloudStorageStats(payload.getEndpoint(),
                "save", transactionPayload.getDocId(),
                succeeded ? "200" : "500", endTime - startTime);

        return result.etag();
    }

    @Override
    public InputStream getPayload(StoragePayload transactionPayload) throws StorageException {

        MINIOStoragePayload payload = null;
        if (transactionPayload instanceof MINIOStoragePayload) {
            payload = (MINIOStoragePayload) transactionPayload;
        }

        MinioClient client = payload.getClient();

        GetObjectArgs getObjArgs = GetObjectArgs.builder()
                .bucket(payload.getBucket())
                .object(payload.getEndpoint()).build();

        GetObjectResponse response = null;

        boolean succeeded = false;
        long startTime = System.currentTimeMillis();
        try {
            response = client.getObject(getObjArgs);
            // A non-null response counts as success; a missing object surfaces as an exception
            // from getObject and takes the catch path.
            if (response != null) {
                succeeded = true;
            }
        } catch (Exception e) {
            long endTime = System.currentTimeMillis();
            B2BStatisticsImpl.addCloudStorageStats(payload.getEndpoint(),
                    "get", transactionPayload.getDocId(),
                    "500", endTime - startTime);

            logException("getObject", e);
            throwError("getObject", e);
        }

        // The duration covers only opening the object, not reading its body, which happens later
        // through the returned stream.
        long endTime = System.currentTimeMillis();
        B2BStatisticsImpl.addCloudStorageStats(payload.getEndpoint(),
                "get", transactionPayload.getDocId(),
                succeeded ? "200" : "500", endTime - startTime);

        // The returned GetObjectResponse is itself an open InputStream over the object, and the
        // caller owns it and should close it.
        return response;
    }

    /**
     * Logs message 4104 with the API name and does not throw.
     */
    private void logUnexpectedResult(String apiName) {
        SystemLog2.logError(0, 4104, apiName);
    }

    /**
     * Writes message 4103 with the API name and the exception's message, then logs the exception
     * itself.
     */
    private void logException(String apiName, Exception e){
        SystemLog2.logError(0, 4103,
                new String[]{apiName, SystemLog2.getMessage(e)});
        SystemLog2.logError(e);
    }

    /**
     * Logs message 4106 and throws a StorageException with the same text; the retry count is
     * passed as a string, so ("putObject", 3) yields the arguments {"putObject", "3"}.
     */
    private void throwError(String apiName, int retries) throws StorageException {
        SystemLog2.logError(0, 4106, new String[]{apiName, Integer.valueOf(retries).toString()});
        throw new StorageException(SystemLog2.serverFormat(0, 4106, new String[]{apiName, Integer.valueOf(retries).toString()}));
    }

    /**
     * Uses the same 4103 arguments as logException, so the thrown message matches the logged one.
     */
    private void throwError(String apiName, Exception exp) throws StorageException{
        throw new StorageException(SystemLog2.serverFormat(0, 4103,
            new String[] {apiName, SystemLog2.getMessage(exp)}));
    }
}
