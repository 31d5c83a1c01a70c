package com.wm.app.tn.delivery;

import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.data.IData;

/**
 * Helpers of the delivery subsystem: the registered delivery services, the time-to-wait and retry
 * limits of jobs, and the ActiveTransfer hand-off.
 */
public class DeliveryUtils
{
	/**
	 * Loads what delivery needs before the job manager runs, e.g. the registered services.
	 */
	public static void init()
	{
		throw new UnsupportedOperationException("gap: 8");
	}

	/**
	 * The smallest time to wait of the registered delivery settings, in ms; -1 when there is none.
	 */
	public static long getMinTtw()
	{
		throw new UnsupportedOperationException("gap: 8");
	}

	/**
	 * The delivery service registered under name, for delivering doc; null if there is none.
	 */
	public static DeliveryService getRegistedDeliveryService(String name, BizDocEnvelope doc)
	{
		throw new UnsupportedOperationException("gap: 8");
	}

	/**
	 * The task limits of the partner profile behind doc: "retryLimit" (int), "retryFactor" (int)
	 * and "ttw" (long, ms).
	 */
	public static IData getProfileLimits(BizDocEnvelope doc)
	{
		throw new UnsupportedOperationException("gap: 8");
	}

	/**
	 * True when asset changes are also to be sent to ActiveTransfer.
	 */
	public static boolean isActiveTransferEnabled()
	{
		throw new UnsupportedOperationException("gap: 11");
	}

	/**
	 * Invokes the ActiveTransfer service svc with input. With async the call runs on its own thread,
	 * returned under "callThread" (a ServiceThread).
	 */
	public static IData invokeActiveTransfer(String svc, IData input, boolean async)
	{
		throw new UnsupportedOperationException("gap: 11");
	}
}
