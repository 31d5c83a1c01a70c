/*
 * Saves and reads document part payloads through StorageFacade. Each request is wrapped in a
 * StoragePayload tagged with the storage type, tenant ID and tenant subdomain that PayloadUtil
 * supplies once, when the single instance is built. Both operations check the tenant details first
 * and turn any failure into a logged PayloadManagerException.
 */
package com.wm.app.tn.payload;

import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.payload.exception.PayloadManagerException;
import com.wm.app.tn.payload.facade.StorageFacade;
import com.wm.app.tn.payload.model.StoragePayload;
import com.wm.app.tn.payload.util.PayloadUtil;
import com.wm.app.tn.payload.util.Storage;
import com.wm.app.tn.payload.util.StorageOperation;

import java.io.InputStream;

import org.apache.commons.lang.StringUtils;

/**
* Facade class in order to interact with the storage systems.
* Saves and retrieves payloads using the storage type and tenant
* details obtained from {@link PayloadUtil}.
*/
public final class PayloadManager {

  private static Storage storageType;
  private String tenantId;
  private String tenantSubDomain;
  
  private PayloadManager() {
    storageType = PayloadUtil.getStorageType();
    tenantId = PayloadUtil.getTenantId();
    tenantSubDomain = PayloadUtil.getTenantSubdomain();
  }

  public static PayloadManager getInstance(){		 
    return SingletonHelper.INSTANCE;
  }

  /**
   * The holder class is initialized on the first getInstance call, so PayloadUtil is read lazily
   * and only once; later changes there are not seen.
   */
  private static final class SingletonHelper {
     private static final PayloadManager INSTANCE = new PayloadManager();
  } 

  public String savePayload(String docId, String partName, InputStream payload, long contentLength, String mimeType,
	      int partIndex) throws PayloadManagerException {
	    try {
	      isValidTenantDetails(tenantId, tenantSubDomain);
	      StoragePayload transactionPayload = new StoragePayload(docId, partName, tenantId, tenantSubDomain, payload,
	    	  storageType, StorageOperation.SAVE, contentLength, mimeType, partIndex);
	      return (String) StorageFacade.managePayload(transactionPayload);
	    } catch (Exception e) {
	      SystemLog2.logError(0, 4100, SystemLog2.getMessage(e));
	      throw new PayloadManagerException(SystemLog2.getMessage(e));
	    }
	  }

  public InputStream getPayload(String docId, String partName) throws PayloadManagerException {
    try {
      isValidTenantDetails(tenantId, tenantSubDomain);
      StoragePayload transactionPayload = new StoragePayload(docId, partName, tenantId, tenantSubDomain, null,
      	     storageType, StorageOperation.GET, -1L, null, -1);
      Object payLoad = StorageFacade.managePayload(transactionPayload);
      // Any result that is not an InputStream, including null, comes back as null.
      return payLoad instanceof InputStream ? ((InputStream) payLoad) : null;
    } catch (Exception e) {
      SystemLog2.logError(0, 4101, SystemLog2.getMessage(e));
      throw new PayloadManagerException(SystemLog2.getMessage(e));
    }
  }
  
  private void isValidTenantDetails(String tenantId, String tenantSubDomain) throws PayloadManagerException {
    // isEmpty rejects null and the empty string but accepts whitespace; tenantId is checked before
    // tenantSubDomain, so only the first missing value is reported.
    if(StringUtils.isEmpty(tenantId)) {
      throw new PayloadManagerException(SystemLog2.serverFormat(2, 1008, "tenantId"));
    }
    if(StringUtils.isEmpty(tenantSubDomain)) {
      throw new PayloadManagerException(SystemLog2.serverFormat(2, 1008, "tenantSubDomain"));
    }
  }
}
