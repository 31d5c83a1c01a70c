package com.wm.app.tn.payload.util;

import static com.wm.app.tn.payload.storageconstant.CommonStorageLiterals.B2B_PAYLOAD_STORE;
import static com.wm.app.tn.payload.storageconstant.CommonStorageLiterals.BOOLEAN_TRUE;
import static com.wm.app.tn.payload.storageconstant.CommonStorageLiterals.TENANT_ID;
import static com.wm.app.tn.payload.storageconstant.CommonStorageLiterals.TENANT_SUBDOMAIN;

import com.wm.app.tn.err.SystemLog2;

/**
 * The PayloadUtil.
 */
public class PayloadUtil {

    /**
     * method to fetch provided value in system variables.
     *
     * @param variableName the variable name
     * @return the value
     */
    private static String getSystemEnvValue(String variableName) {

        String value = null;

        try {
            // An unset variable makes getenv return null, so trim throws; only a message is logged
            // and null is returned.
            value = System.getenv(variableName).trim();
        } catch (Exception exp) {
            SystemLog2.logError("Configure " + variableName + " environment variable properly.");
        }

        return value;
    }

    /**
     * method to check whether payload is being stored on cloud or database.
     *
     * @return the Boolean
     */
    public static boolean isCloudStoreEnabled() {
        String blobStore = getSystemEnvValue(B2B_PAYLOAD_STORE);
        if (blobStore == null || blobStore.isEmpty()) {
            return false;
        }

        // The check is case-sensitive: only "true" after trimming enables cloud storage, while
        // "TRUE" or "yes" give false.
        return (blobStore.equals(BOOLEAN_TRUE) ? true : false);
    }

    /**
     * Method to get the tenantID.
     *
     * @return the tenant id
     */
    public static String getTenantId() {
        return getSystemEnvValue(TENANT_ID);
    }
    /**
     * Method to get the TenantSubdomain.
     *
     * @return the tenantsubdomainName
     */
    public static String getTenantSubdomain() {
        return getSystemEnvValue(TENANT_SUBDOMAIN);
    }

    /**
     * Gets the storage type.
     *
     * @return the storage type
     */
    public static Storage getStorageType() {
        // Always MINIO, whatever the environment holds.
        return Storage.MINIO;
    }
}
