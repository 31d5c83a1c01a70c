package com.wm.app.tn.delivery;

/**
 * Thrown when the job manager cannot start, find, run or change a delivery job.
 */
public class DeliveryException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DeliveryException(String msg)
	{
		super(msg);
	}

	/**
	 * The cause is kept, so the datastore failure behind a job operation stays visible.
	 */
	public DeliveryException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
