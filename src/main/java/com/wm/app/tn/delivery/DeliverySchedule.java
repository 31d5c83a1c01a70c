package com.wm.app.tn.delivery;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataCodable;

/**
 * When a scheduled task runs: once (date and time), repeating (interval) or complex (start and end
 * date and time). Used by delivery queues and by scheduled archive services.
 *
 * The IData form uses the input names of the pub.scheduler services (date, time, interval,
 * startDate, startTime, endDate, endTime, inputs), plus "type", so getIData() is also the pipeline
 * that adds or updates the task. Unset fields are left out.
 */
public class DeliverySchedule implements IDataCodable
{
	/** "once", "repeat" or "complex". */
	private String type;
	/** Seconds between runs of a repeating schedule. */
	private String interval;
	private String date;
	private String time;
	private String startDate;
	private String startTime;
	private String endDate;
	private String endTime;
	/** The pipeline handed to the scheduled service when the task runs. */
	private IData inputs;

	public DeliverySchedule()
	{
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getInterval()
	{
		return interval;
	}

	public void setInterval(String interval)
	{
		this.interval = interval;
	}

	public String getDate()
	{
		return date;
	}

	public void setDate(String date)
	{
		this.date = date;
	}

	public String getTime()
	{
		return time;
	}

	public void setTime(String time)
	{
		this.time = time;
	}

	public String getStartDate()
	{
		return startDate;
	}

	public void setStartDate(String startDate)
	{
		this.startDate = startDate;
	}

	public String getStartTime()
	{
		return startTime;
	}

	public void setStartTime(String startTime)
	{
		this.startTime = startTime;
	}

	public String getEndDate()
	{
		return endDate;
	}

	public void setEndDate(String endDate)
	{
		this.endDate = endDate;
	}

	public String getEndTime()
	{
		return endTime;
	}

	public void setEndTime(String endTime)
	{
		this.endTime = endTime;
	}

	public IData getInputs()
	{
		return inputs;
	}

	public void setInputs(IData inputs)
	{
		this.inputs = inputs;
	}

	/**
	 * A new IData on every call, holding the fields that are set.
	 */
	public IData getIData()
	{
		IData data = IDataFactory.create();
		IDataCursor cur = data.getCursor();
		put(cur, "type", type);
		put(cur, "interval", interval);
		put(cur, "date", date);
		put(cur, "time", time);
		put(cur, "startDate", startDate);
		put(cur, "startTime", startTime);
		put(cur, "endDate", endDate);
		put(cur, "endTime", endTime);
		put(cur, "inputs", inputs);
		cur.destroy();
		return data;
	}

	/**
	 * Every field is replaced; a key missing from data clears its field.
	 */
	public void setIData(IData data)
	{
		type = ValuesEmulator.getString(data, "type");
		interval = ValuesEmulator.getString(data, "interval");
		date = ValuesEmulator.getString(data, "date");
		time = ValuesEmulator.getString(data, "time");
		startDate = ValuesEmulator.getString(data, "startDate");
		startTime = ValuesEmulator.getString(data, "startTime");
		endDate = ValuesEmulator.getString(data, "endDate");
		endTime = ValuesEmulator.getString(data, "endTime");
		Object o = ValuesEmulator.get(data, "inputs");
		inputs = (o instanceof IData) ? (IData) o : null;
	}

	private static void put(IDataCursor cur, String key, Object value)
	{
		if (value != null)
			cur.insertAfter(key, value);
	}
}
