package com.wm.app.tn.util;

import com.wm.app.b2b.server.Service;
import com.wm.app.tn.db.DeliveryStore;
import com.wm.app.tn.delivery.JobMgr;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

/**
 * The services through which a peer server's cluster changes are applied here:
 * wm.tn.admin:processClusterSyncReq (the target of the remote-invoke path of ClusterSyncUtil),
 * wm.tn.admin:setProperties and wm.tn.delivery:refreshServiceCache.
 */
public final class ClusterSyncServices
{
	private ClusterSyncServices()
	{
	}

	/**
	 * Registers the three services.
	 */
	public static void register()
	{
		Service.register("wm.tn.admin:processClusterSyncReq", ClusterSyncServices::processClusterSyncReq);
		Service.register("wm.tn.admin:setProperties", ClusterSyncServices::setProperties);
		Service.register("wm.tn.delivery:refreshServiceCache", ClusterSyncServices::refreshServiceCache);
	}

	/**
	 * In: change_type and the change's data, as ClusterSyncUtil.notifyChange sends them.
	 */
	private static IData processClusterSyncReq(IData pipeline)
	{
		ClusterSyncUtil.processChangeReq(ValuesEmulator.getInt(pipeline, "change_type", 0), pipeline);
		return null;
	}

	/**
	 * In: the properties to set (keys starting with "tn.", String values). They are set in the
	 * running server's system properties and sent to the cluster, unless $TNclusterSync says that they came
	 * from it.
	 */
	private static IData setProperties(IData pipeline)
	{
		IData props = IDataFactory.create();
		IDataCursor cur = pipeline.getCursor();
		while (cur.next()) {
			if (cur.getKey().startsWith("tn.") && cur.getValue() instanceof String) {
				System.setProperty(cur.getKey(), (String) cur.getValue());
				ValuesEmulator.put(props, cur.getKey(), cur.getValue());
			}
		}
		cur.destroy();
		if (!"true".equals(ValuesEmulator.getString(pipeline, "$TNclusterSync")))
			ClusterSyncUtil.notifyChange(ClusterSyncUtil.PROPERTY_CHANGE, props);
		return null;
	}

	/**
	 * Loads the registered delivery services (with the active jobs) of the running job manager again from the
	 * datastore; without a job manager nothing is loaded.
	 */
	private static IData refreshServiceCache(IData pipeline) throws Exception
	{
		JobMgr mgr = JobMgr.getJobMgr();
		if (mgr != null) {
			try {
				DeliveryStore.init(mgr.getServerId(), true);
			} finally {
				mgr.release();
			}
		}
		return null;
	}
}
