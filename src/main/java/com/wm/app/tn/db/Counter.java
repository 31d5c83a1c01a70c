package com.wm.app.tn.db;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives out the unique ids of the datastore's records: 24 hex digits, made of
 * the current time in milliseconds (11 digits), a counter of this JVM
 * (5 digits) and a random number drawn once per JVM (8 digits), so that ids
 * drawn on different nodes of a cluster don't collide.
 */
public class Counter
{
	private static final AtomicInteger COUNT = new AtomicInteger(new SecureRandom().nextInt());

	private static final long NODE = new SecureRandom().nextInt() & 0xFFFFFFFFL;

	private Counter()
	{
	}

	/**
	 * @return a new unique id of 24 lower-case hex digits
	 */
	public static String next()
	{
		long time = System.currentTimeMillis() & 0xFFFFFFFFFFFL;
		int count = COUNT.getAndIncrement() & 0xFFFFF;
		return String.format("%011x%05x%08x", time, count, NODE);
	}
}
