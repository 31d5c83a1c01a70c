package com.wm.app.tn.manage;

import com.wm.app.b2b.server.Server;
import com.wm.app.tn.archive.ArchiveServices;
import com.wm.app.tn.archive.ScheduledArchivingUtils;
import com.wm.app.tn.data.ImportServices;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.db.DBConfigUtil;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.DatastoreManager;
import com.wm.app.tn.db.Embedded;
import com.wm.app.tn.delivery.JobMgr;
import com.wm.app.tn.delivery.QueuingServices;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.payload.ObjectStoreServices;
import com.wm.app.tn.profile.ProfileServices;
import com.wm.app.tn.route.RoutingServices;
import com.wm.app.tn.util.ClusterSyncServices;
import com.wm.app.tn.util.Config;
import com.zallador.app.tn.cluster.JGroupClusterSync;
import com.zallador.app.tn.dynamicvariables.TNPropertiesDynamicVariablesProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * The start of the WmTN package: the host calls startup() when it loads the package and
 * shutdown() when it unloads it. It starts the product inside the running server, the way
 * Embedded starts it for the offline tools, but online.
 */
public final class PackageStart
{
	private PackageStart()
	{
	}

	/**
	 * Loads the package's properties.cnf into the system properties, starts the datastore on the
	 * server home, seeds an empty database from init.xml, fills the caches, registers the product's services and starts the job manager.
	 */
	public static void startup() throws Exception
	{
		File home = Server.getHomeDir();
		try (InputStream in = new FileInputStream(new File(Server.getResources().getPackageConfigDir("WmTN"), "properties.cnf")))
		{
			System.getProperties().load(in);
		}
		SystemLog2.init(null);
		DBConfigUtil.init(home, false);
		DBConfigUtil.loadConfigsFromDisk();
		Datastore.setOffLine(false);
		DatastoreManager.initDatastore(home, null);
		Datastore.checkAndLoadInitXML();
		Embedded.fill_caches();
		BizDocStore.loadRoutingStatus();
		registerServices();
		if (Config.useJGroupsCluster())
			JGroupClusterSync.getInstance().init(Config.getJGroupsConfigFile());
		ScheduledArchivingUtils.alreadyInitialized();
		JobMgr.init();
	}

	/**
	 * Registers the product's services (wm.tn.* and the ones the host calls back), before the job
	 * manager runs the jobs that call them. Each area's register() joins here.
	 */
	private static void registerServices()
	{
		ObjectStoreServices.register();
		RoutingServices.register();
		ProfileServices.register();
		ClusterSyncServices.register();
		ImportServices.register();
		QueuingServices.register();
		ArchiveServices.register();
		TNPropertiesDynamicVariablesProcessor.register();
	}

	/**
	 * Stops the job manager, leaving unfinished jobs stored for the next start, and the datastore.
	 */
	public static void shutdown() throws Exception
	{
		JobMgr mgr = JobMgr.getJobMgr();
		if (mgr != null)
			mgr.shutdown(true);
		if (Config.useJGroupsCluster())
			JGroupClusterSync.getInstance().shutdown();
		DatastoreManager.shutdown();
	}
}
