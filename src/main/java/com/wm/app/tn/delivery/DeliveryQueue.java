package com.wm.app.tn.delivery;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataCodable;

/**
 * A delivery queue as it is exported, imported and stored: its name, its type and its state. A
 * private queue belongs to one partner; its name is that partner's ID and the partner's display
 * name travels with it. The schedule says when the queue's documents are delivered, by the
 * registered delivery service named deliveryService.
 */
public class DeliveryQueue implements IDataCodable
{
	private static final String QUEUE_NAME = "queueName";
	private static final String QUEUE_TYPE = "queueType";
	private static final String STATE = "state";
	private static final String PARTNER_DISPLAY_NAME = "partnerDisplayName";
	private static final String SCHEDULE = "schedule";
	private static final String DELIVERY_SERVICE = "deliveryService";

	private String queueName;
	/** "public" or "private". */
	private String queueType;
	/** "enabled", "disabled", "draining" or "suspended". */
	private String state;
	private String partnerDisplayName;
	private DeliverySchedule schedule;
	/** The name of the registered delivery service that delivers the queue's documents. */
	private String deliveryService;

	public DeliveryQueue()
	{
	}

	public String getQueueName()
	{
		return queueName;
	}

	public void setQueueName(String queueName)
	{
		this.queueName = queueName;
	}

	public String getQueueType()
	{
		return queueType;
	}

	public void setQueueType(String queueType)
	{
		this.queueType = queueType;
	}

	public String getState()
	{
		return state;
	}

	public void setState(String state)
	{
		this.state = state;
	}

	public String getPartnerDisplayName()
	{
		return partnerDisplayName;
	}

	public void setPartnerDisplayName(String partnerDisplayName)
	{
		this.partnerDisplayName = partnerDisplayName;
	}

	public DeliverySchedule getSchedule()
	{
		return schedule;
	}

	public void setSchedule(DeliverySchedule schedule)
	{
		this.schedule = schedule;
	}

	public String getDeliveryService()
	{
		return deliveryService;
	}

	public void setDeliveryService(String deliveryService)
	{
		this.deliveryService = deliveryService;
	}

	public IData getIData()
	{
		IData data = IDataFactory.create();
		ValuesEmulator.put(data, QUEUE_NAME, queueName);
		ValuesEmulator.put(data, QUEUE_TYPE, queueType);
		ValuesEmulator.put(data, STATE, state);
		ValuesEmulator.put(data, PARTNER_DISPLAY_NAME, partnerDisplayName);
		ValuesEmulator.put(data, SCHEDULE, schedule == null ? null : schedule.getIData());
		ValuesEmulator.put(data, DELIVERY_SERVICE, deliveryService);
		return data;
	}

	/**
	 * Every field is replaced; a key missing from data clears its field.
	 */
	public void setIData(IData data)
	{
		queueName = ValuesEmulator.getString(data, QUEUE_NAME);
		queueType = ValuesEmulator.getString(data, QUEUE_TYPE);
		state = ValuesEmulator.getString(data, STATE);
		partnerDisplayName = ValuesEmulator.getString(data, PARTNER_DISPLAY_NAME);
		Object o = ValuesEmulator.get(data, SCHEDULE);
		schedule = null;
		if (o instanceof IData) {
			schedule = new DeliverySchedule();
			schedule.setIData((IData) o);
		}
		deliveryService = ValuesEmulator.getString(data, DELIVERY_SERVICE);
	}

	/**
	 * One line for the activity log.
	 */
	public String toString()
	{
		return "Queue Name: " + queueName + ", Queue Type: " + queueType + ", State: " + state
				+ (partnerDisplayName != null ? ", Partner: " + partnerDisplayName : "");
	}
}
