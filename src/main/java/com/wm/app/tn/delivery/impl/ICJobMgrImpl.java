package com.wm.app.tn.delivery.impl;

import com.wm.app.tn.delivery.DeliveryException;

/**
 * The job manager of one tenant stage in the cloud. ICJobMgrDeligator holds one per stage and
 * forwards every call to it. Each one has its own runner thread and executors.
 */
class ICJobMgrImpl extends JobMgrImpl {

    /**
     * Builds and starts the manager, as JobMgrImpl does.
     */
    ICJobMgrImpl() throws DeliveryException {
        super();
    }
}
