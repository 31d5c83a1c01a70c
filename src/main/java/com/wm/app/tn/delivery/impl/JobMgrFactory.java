package com.wm.app.tn.delivery.impl;

import com.wm.app.tn.delivery.DeliveryException;
import com.wm.app.tn.delivery.JobMgr;
import com.wm.app.tn.manage.ServerManager;

/**
 * Builds the job manager for the server's install mode. The implementations are package-private,
 * so this is the only way to obtain one.
 */
public class JobMgrFactory {

    /**
     * A new, started job manager: JobMgrImpl on premise, ICJobMgrDeligator in the cloud.
     *
     * @exception DeliveryException
     *                if the job manager cannot start
     */
    public static JobMgr getJobMgr(ServerManager.InstallMode mode) throws DeliveryException {
        if (ServerManager.InstallMode.CLOUD.equals(mode)) {
            return new ICJobMgrDeligator();
        }
        return new JobMgrImpl();
    }
}
