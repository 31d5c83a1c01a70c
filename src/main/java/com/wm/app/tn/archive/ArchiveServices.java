package com.wm.app.tn.archive;

import com.wm.app.b2b.server.Service;
import com.wm.app.tn.db.ArchiveOperations;
import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.sql.Timestamp;
import java.util.List;

/**
 * The archive service that the archive schedules of ScheduledArchivingUtils run, under both names
 * they schedule: wm.tn.archive:extendedArchive and, in cloud mode, wm.tn.cloud.admin:executeArchive.
 * It archives or deletes the documents older than the schedule's age, through ArchiveOperations.
 */
public final class ArchiveServices
{
	private ArchiveServices()
	{
	}

	public static void register()
	{
		Service.register(ScheduledArchivingUtils.ARCHIVE_SVC, ArchiveServices::extendedArchive);
		Service.register(ScheduledArchivingUtils.B2B_ARCHIVE_SERVICE, ArchiveServices::executeArchive);
	}

	/**
	 * In: archSvcName, operation, deletionType, docTypeId, senderId, receiverId, systemStatus,
	 * userStatus, options (ArchivalOptions), maxRows, afterDays, batchSize and backOffTime (ms), as
	 * ScheduledArchivingUtils.prepareScheduleInputs gives them.
	 */
	private static IData extendedArchive(IData pipe) throws Exception
	{
		String[] criteria = new String[5];
		String[] keys = { "docTypeId", "senderId", "receiverId", "systemStatus", "userStatus" };
		for (int i = 0; i < keys.length; i++)
			criteria[i] = ValuesEmulator.getNonEmptyString(pipe, keys[i]);
		Number days = (Number) ValuesEmulator.get(pipe, "afterDays");
		run(pipe, ValuesEmulator.getString(pipe, "operation"), days == null ? 0 : days.floatValue(), criteria,
				(ArchivalOptions) ValuesEmulator.get(pipe, "options"), ValuesEmulator.getInt(pipe, "maxRows"),
				ValuesEmulator.getInt(pipe, "batchSize"), ValuesEmulator.getInt(pipe, "backOffTime"));
		return null;
	}

	/**
	 * In: archSvcName, actionType, deletionType, retentionDays, archivePayload, archiveActivityLogs
	 * and archiveAttributes, as ScheduledArchivingUtils.prepareB2BScheduleInputs gives them.
	 */
	private static IData executeArchive(IData pipe) throws Exception
	{
		ArchivalOptions options = new ArchivalOptions();
		options.setBizDocContentEnabled(ValuesEmulator.getBoolean(pipe, "archivePayload"));
		options.setActivityLogEnabled(ValuesEmulator.getBoolean(pipe, "archiveActivityLogs"));
		options.setBizDocAttributeEnabled(ValuesEmulator.getBoolean(pipe, "archiveAttributes"));
		options.setBizDocArrayAttributeEnabled(ValuesEmulator.getBoolean(pipe, "archiveAttributes"));
		run(pipe, ValuesEmulator.getString(pipe, "actionType"), ValuesEmulator.getInt(pipe, "retentionDays"),
				new String[5], options, 0, 0, 0);
		return null;
	}

	/**
	 * Takes the documents older than days and matching the criteria (document type, sender,
	 * receiver, system and user status; null matches any), at most maxRows (0: all). Operation
	 * "delete" deletes them, from the archive tables when deletionType names the archive
	 * ("archive..."), else from the live ones; any other operation archives the live ones. They go in
	 * batches of batchSize (0: one batch) with a pause of backOff ms between batches.
	 */
	private static void run(IData pipe, String operation, float days, String[] criteria, ArchivalOptions options,
			int maxRows, int batchSize, long backOff) throws Exception
	{
		boolean delete = "delete".equalsIgnoreCase(operation);
		String deletionType = ValuesEmulator.getString(pipe, "deletionType");
		boolean archived = delete && deletionType != null && deletionType.toLowerCase().startsWith("archive");
		Timestamp before = new Timestamp(System.currentTimeMillis() - (long) (days * 86400000L));
		List<String> ids = ArchiveOperations.selectOld(archived, before, criteria, Math.max(maxRows, 0));
		int size = batchSize > 0 ? batchSize : Math.max(ids.size(), 1);
		for (int i = 0; i < ids.size(); i += size) {
			if (i > 0 && backOff > 0)
				Thread.sleep(backOff);
			List<String> batch = ids.subList(i, Math.min(i + size, ids.size()));
			if (delete)
				ArchiveOperations.delete(batch, archived);
			else
				ArchiveOperations.archive(batch, options);
		}
		SystemLog2.logInfo(0, delete ? 2243 : 2242, ValuesEmulator.getString(pipe, "archSvcName"),
				String.valueOf(ids.size()));
	}
}
