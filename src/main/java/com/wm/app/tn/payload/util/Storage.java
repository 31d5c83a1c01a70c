package com.wm.app.tn.payload.util;

/**
 * enums for available storages.
 */
public enum Storage {


    /**
     * The Amazon S3's storage enum.
     */
    S3("S3", "AWS S3"),

    /**
     * The Azure blob storage enum.
     */
    BLOB("BLOB", "Azure Blob"),

    /**
     * The MINIO storage enum.
     */
    MINIO("MINIO", "MINIO Stoarge");

    /**
     * The storageName.
     */
    private final String storageName;

    /**
     * The storageDesc.
     */
    private final String storageDesc;

    /*
     * Construct the enum value based on passed parameter.
     * */
    Storage(String storageName, String storageDesc) {
        // storageName matches the constant name, and storageDesc is display text.
        this.storageName = storageName;
        this.storageDesc = storageDesc;
    }

    /**
     * method to get storage name value.
     *
     * @return storageName.
     */
    public String getStorageName() {
        return this.storageName;
    }

    /**
     * method to get storage desc value.
     *
     * @return storageDesc.
     */
    public String getStorageDesc() {
        return this.storageDesc;
    }

}
