package com.wm.app.tn.delivery;

import com.wm.app.b2b.server.Service;
import com.wm.app.tn.db.Counter;
import com.wm.app.tn.db.DeliveryStore;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.ValuesEmulatorUtil;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

/**
 * Helpers of the delivery subsystem: the registered delivery services, the time-to-wait and retry
 * limits of jobs, and the hand-off to the file transfer server.
 */
public class DeliveryUtils
{
	/** The time to wait of reliable jobs, in ms, read by init(); -1 when none is set. */
	private static long minTtw = -1;

	/**
	 * Loads what delivery needs before the job manager runs: the time to wait that reliable
	 * jobs get (tn.task.ttw). The registered services are loaded by DeliveryStore.
	 */
	public static void init()
	{
		String ttw = System.getProperty("tn.task.ttw");
		minTtw = (ttw == null) ? -1 : Long.parseLong(ttw.trim());
	}

	/**
	 * The time to wait of reliable jobs that init() read (tn.task.ttw), in ms; -1 when none is set.
	 */
	public static long getMinTtw()
	{
		return minTtw;
	}

	/**
	 * The delivery service registered under name, for delivering doc; null if there is none.
	 */
	public static DeliveryService getRegistedDeliveryService(String name, BizDocEnvelope doc)
	{
		return DeliveryStore.getService(name);
	}

	/**
	 * The task limits of the partner profile behind doc: "retryLimit" (int), "retryFactor" (int)
	 * and "ttw" (long, ms). No profile field holds task limits, so every document gets the task
	 * defaults: tn.task.maxRetries [0], tn.task.retryFactor [1] and tn.task.ttw [300].
	 */
	public static IData getProfileLimits(BizDocEnvelope doc)
	{
		IData limits = IDataFactory.create(3);
		ValuesEmulator.put(limits, "retryLimit", Integer.valueOf(System.getProperty("tn.task.maxRetries", "0")));
		ValuesEmulator.put(limits, "retryFactor", Integer.valueOf(System.getProperty("tn.task.retryFactor", "1")));
		ValuesEmulatorUtil.putLong(limits, "ttw", Long.parseLong(System.getProperty("tn.task.ttw", "300")));
		return limits;
	}

	/**
	 * A new job of the delivery service for doc, which the service gets as "bizdoc", with the task
	 * limits of getProfileLimits.
	 */
	public static RoutingJob createJob(String serverId, DeliveryService svc, BizDocEnvelope doc)
	{
		IData pipe = IDataFactory.create(1);
		ValuesEmulator.put(pipe, "bizdoc", doc);
		IData limits = getProfileLimits(doc);
		return new RoutingJob(Counter.next(), serverId, svc, pipe, ValuesEmulatorUtil.getLong(limits, "ttw"),
				ValuesEmulator.getInt(limits, "retryLimit"), ValuesEmulator.getInt(limits, "retryFactor"));
	}

	/**
	 * True when asset changes are also to be sent to the file transfer server (tn.activeTransfer.enabled).
	 */
	public static boolean isActiveTransferEnabled()
	{
		return Boolean.getBoolean("tn.activeTransfer.enabled");
	}

	/**
	 * Invokes the file transfer server's service svc with input. With async the call runs on its own thread,
	 * returned under "callThread" (a ServiceThread). A failure is logged and gives null.
	 */
	public static IData invokeActiveTransfer(String svc, IData input, boolean async)
	{
		String ifc = svc.substring(0, svc.indexOf(':'));
		String name = svc.substring(svc.indexOf(':') + 1);
		try {
			if (!async)
				return Service.doInvoke(ifc, name, input);
			IData out = IDataFactory.create();
			ValuesEmulator.put(out, "callThread", Service.doThreadInvoke(ifc, name, input));
			return out;
		} catch (Exception e) {
			SystemLog2.logError("File transfer service " + svc + " failed", e);
			return null;
		}
	}
}
