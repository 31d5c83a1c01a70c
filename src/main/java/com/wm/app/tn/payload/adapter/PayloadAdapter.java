package com.wm.app.tn.payload.adapter;

import com.wm.app.tn.payload.model.StoragePayload;

import java.io.InputStream;

/**
 * Storage back-end contract: each call reads or writes one payload described by its
 * StoragePayload.
 */
public interface PayloadAdapter {

    //stores the payload sent in into the corresponding storage location
    String savePayload(StoragePayload storagePayload) throws Exception;

    //returns the payload
    InputStream getPayload(StoragePayload storagePayload) throws Exception;

}
