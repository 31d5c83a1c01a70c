/*
 * Names the two cloud storage operations, save and get, each with a readable description returned
 * by getstorageName.
 */
package com.wm.app.tn.payload.util;

/**
 * enums for Store Operations.
 */
public enum StorageOperation {

    SAVE("Save Payload at cloud storage"),

    GET("Get Payload from cloud storage");

    private final String description;


    StorageOperation(String description) {
        this.description = description;
    }

    public String getstorageName() {
        return this.description;
    }

}
