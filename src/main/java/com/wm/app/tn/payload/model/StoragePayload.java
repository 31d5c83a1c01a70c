/*
 * Carries one document part through the storage facade: its ids, tenant, content stream, size and
 * MIME type, and which backend and operation to use. The facade reads storage and operation to
 * dispatch. Storage-specific subclasses are built from an instance through the copy constructor,
 * and they then add their own connection details. Equality and hashing use only the identifying
 * fields and the stream.
 */
package com.wm.app.tn.payload.model;

import com.wm.app.tn.payload.util.Storage;
import com.wm.app.tn.payload.util.StorageOperation;

import java.io.InputStream;
import java.util.Map;
import java.util.Objects;

public class StoragePayload {

    private String docId;

    private String partName;

    private String tenantId;

    private String tenantSubdomain;

    private Storage storage;

    private StorageOperation operation;

    /**
     * The copy constructor shares this same stream object, so reading it through one instance
     * consumes it for every copy.
     */
    private InputStream payload;

    /**
     * These fields have package access, which lets MINIOStoragePayload assign payloadMetadata
     * directly.
     */
    long contentLength;

    String mimeType;

    int partIndex;

    Map<String, String> payloadMetadata;

    /**
     * Leaves every field null or zero; the facade needs storage and operation set before use.
     */
    public StoragePayload(){
    }

    /**
     * Stores the arguments as given, without validation; payloadMetadata stays null.
     */
    public StoragePayload(String docId, String partName, String tenantId, String tenantSubdomain, InputStream payload, Storage storage, StorageOperation operation, long contentLength, String mimeType, int partIndex) {
        this.docId = docId;
        this.partName = partName;
        this.tenantId = tenantId;
        this.tenantSubdomain = tenantSubdomain;
        this.payload = payload;
        this.storage = storage;
        this.operation = operation;
        this.contentLength = contentLength;
        this.mimeType = mimeType;
        this.partIndex = partIndex;
    }

    /**
     * Shallow copy: references, including the stream, are shared, and payloadMetadata is not
     * copied.
     */
    public StoragePayload(StoragePayload storagePayload) {
        this.docId = storagePayload.getDocId();
        this.partName = storagePayload.getPartName();
        this.tenantId = storagePayload.getTenantId();
        this.tenantSubdomain = storagePayload.getTenantSubdomain();
        this.payload = storagePayload.getPayload();
        this.storage = storagePayload.getStorage();
        this.operation = storagePayload.getOperation();
        this.contentLength = storagePayload.getContentLength();
        this.mimeType = storagePayload.getMimeType();
        this.partIndex = storagePayload.getPartIndex();
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getPartName() {
        return partName;
    }

    public void setPartName(String partName) {
        this.partName = partName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTenantSubdomain() {
        return tenantSubdomain;
    }

    public void setTenantSubdomain(String tenantSubdomain) {
        this.tenantSubdomain = tenantSubdomain;
    }

    public InputStream getPayload() {
        return payload;
    }

    public void setPayload(InputStream payload) {
        this.payload = payload;
    }

    public Storage getStorage() {
        return storage;
    }

    public void setStorage(Storage storage) {
        this.storage = storage;
    }

    public StorageOperation getOperation() {
        return operation;
    }

    public void setOperation(StorageOperation operation) {
        this.operation = operation;
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public int getPartIndex() {
        return partIndex;
    }

    public void setPartIndex(int partIndex) {
        this.partIndex = partIndex;
    }

    public  Map<String, String> getPayloadMetadata() {
        return payloadMetadata;
    }

    public void setPayloadMetadata(Map<String, String> payloadMetadata) {
        this.payloadMetadata = payloadMetadata;
    }

    /**
     * The exact runtime class must match, so a MINIOStoragePayload never equals a plain
     * StoragePayload with the same fields. The payload comparison uses the stream's own equals,
     * which for standard InputStream classes is identity, so the same ids over two separate
     * streams are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StoragePayload that = (StoragePayload) o;
        return Objects.equals(docId, that.docId) &&
                Objects.equals(partName, that.partName) &&
                Objects.equals(tenantId, that.tenantId) &&
                Objects.equals(payload, that.payload);
    }


    /**
     * Hashes the same four fields that equals compares, so equal instances hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(docId, partName, tenantId, payload);
    }

    /**
     * Leaves out the stream, size, MIME type, part index and metadata.
     */
    @Override
    public String toString() {
        return "StoragePayload{" +
                "docId='" + docId + '\'' +
                ", partName='" + partName + '\'' +
                ", tenantId='" + tenantId + '\'' +
                ", storage=" + storage +
                ", operation=" + operation +
                '}';
    }
}
