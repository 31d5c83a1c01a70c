// Stand-in for the integration server's ClusterManager: the hosts of the server cluster.
package com.wm.app.b2b.server.cluster;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

public class ClusterManager {
    /**
     * {"hosts": IData[] of {"hostAddress"}}. The stand-in runs as a single server outside any
     * cluster, so the list is empty.
     */
    public static IData getClusterHosts() {
        IData out = IDataFactory.create();
        ValuesEmulator.put(out, "hosts", new IData[0]);
        return out;
    }
}
