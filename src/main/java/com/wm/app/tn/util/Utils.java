package com.wm.app.tn.util;

import com.wm.app.b2b.server.Service;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.db.DatastoreException;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.sql.Timestamp;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * A collection of common utility methods
 *
 */
public class Utils {

	/**
	 * Matches only entries of type 0 whose class is "Recognition", ignoring case.
	 */
	private final static Predicate<ActivityLogEntry> RECOGNITION_ERROR = activityLogEntry ->
			activityLogEntry.getEntryType() == 0 && "Recognition".equalsIgnoreCase(activityLogEntry.getEntryClass());

	private final static Predicate<ActivityLogEntry> ANY_ERROR = activityLogEntry ->
			activityLogEntry.getEntryType() == 0;



	/**
	 * Runs pub.xml:documentToXMLString with addHeader "false" and returns its "xmldata" output.
	 */
	public static String convertIDataToXML(IData bodyIData) throws Exception {
		IData svcPipeline = IDataFactory.create();
		ValuesEmulator.put(svcPipeline, "document", bodyIData);
		ValuesEmulator.put(svcPipeline, "addHeader", "false");

		Service.doInvoke("pub.xml", "documentToXMLString", svcPipeline);

		return ValuesEmulator.getString(svcPipeline, "xmldata");
	}


	/**
	 * Accepts a list of string values and producing a string output that can be used in a IN clause of a SQL statement
	 * Example:
	 *
	 * List<String> values = new ArrayList<String>();
	 * values.add("val1");
	 * values.add("val2");
	 * values.add("val3");
	 *
	 *
	 * @param values
	 * @return ('val1','val2','val3')
	 */
	public static final String getInClauseValues(List<String> values) {
		// Example: ["a", "o'b"] gives ('a','o''b'). A null element becomes the text 'null'.
		String inClauseData = null;

		// A null or empty list gives "()".
		if (values == null || values.size() == 0) {
			inClauseData = "()";
		} else {
			// single quotes are doubled so a value cannot end the SQL literal
			inClauseData = values.stream()
					.map(value -> value == null ? null : value.replace("'", "''"))
					.collect(Collectors.joining("','", "('", "')"));
		}

		return inClauseData;
	}




	/**
	 *
	 * @param bizDoc
	 * @return true if one of the activity logger entries is a recognition error recorded at or after the process start time
	 */
	public static boolean hasValidRecognitionErrors(BizDocEnvelope bizDoc){
		return hasValidDocErrors(bizDoc, RECOGNITION_ERROR);
	}

	/**
	 *
	 * @param bizDoc
	 * @return true if one of the activity logger entries is an error recorded at or after the process start time
	 */
	public static boolean hasValidDocErrors(BizDocEnvelope bizDoc){
		return hasValidDocErrors(bizDoc, ANY_ERROR);
	}

	/**
	 *
	 * @param bizDoc
	 * @param activityLogEntryPredicate a predicate selecting the error entries to consider
	 * @return true if one of the activity logger entries satisfying the predicate was recorded at or after the process start time
	 */
	public static boolean hasValidDocErrors(BizDocEnvelope bizDoc, Predicate<ActivityLogEntry> activityLogEntryPredicate) {
		// The document must not be null. A document with no errors returns false at once.
		if(bizDoc.getErrorSet().hasErrors()) {
			Timestamp processStartTime = bizDoc.getProcessStartTime();
			if(processStartTime != null) {
				// Every value in the error set must be an ActivityLogEntry[], or the cast throws.
				IDataCursor errorSetCursor = bizDoc.getErrorSet().getCursor();
				while(errorSetCursor.next()) {
					ActivityLogEntry[] activityLogEntries = (ActivityLogEntry[]) errorSetCursor.getValue();
					if(activityLogEntries != null && activityLogEntries.length > 0 ) {
						// Walks each array from the last entry back, stopping at the first
						// matching entry stamped at or after the start time. The order only
						// decides which entry is found, not the result.
						Optional<Timestamp> firstErrorTimeAfterProcess = IntStream.rangeClosed(0, activityLogEntries.length -1)
								.map(index -> activityLogEntries.length -1 - index)
								.mapToObj(activityLogErrorIndex -> activityLogEntries[activityLogErrorIndex])
								.filter(activityLogEntryPredicate)
								.map(ActivityLogEntry::getEntryTimestamp)
								.filter( errorTimestamp -> errorTimestamp.after(processStartTime) || errorTimestamp.equals(processStartTime))
								.findFirst();
						
						// One such entry in any array is enough to answer true.
						if(firstErrorTimeAfterProcess.isPresent())
							return true;
					}
				}
				return false;// no error exists here
			}
			else
				return true; // process start time is null , so we are not certain of error recovery
		}

		return false;
	}
	
	
	public static boolean isArrayBlank(String[] array) {
		return	(array == null || array.length == 0);
	}
	
	public static boolean isArrayNotBlank(String[] array) {
		return !isArrayBlank(array);
	}
	
	/**
	 * The routing type must not be null. Any value other than "RESUBMITTED" or "REPROCESSED" gives
	 * "DONE W/ ERRORS".
	 */
	public static void setDocStatusToFailure(String docInternalID, String routingType) throws DatastoreException {
		if (routingType.equals("RESUBMITTED")) {
			BizDocStore.changeStatus(docInternalID, "RESUBMITTED W/ ERROR", null);
		} else if (routingType.equals("REPROCESSED")) {
			BizDocStore.changeStatus(docInternalID, "REPROCESSED W/ ERROR", null);
		} else {
			BizDocStore.changeStatus(docInternalID, "DONE W/ ERRORS", null);
		}
	}
	
	/**
	 * The routing type must not be null. Any value other than the two named ones gives "DONE".
	 */
	public static void setDocStatusToSuccess(String docInternalID, String routingType) 
			throws DatastoreException {
		if(routingType.equals("RESUBMITTED")) {
			BizDocStore.changeStatus(docInternalID, "RESUBMITTED", null);
		}
		else if(routingType.equals("REPROCESSED")) {
			BizDocStore.changeStatus(docInternalID, "REPROCESSED", null);
		}
		else {
			BizDocStore.changeStatus(docInternalID, "DONE", null);
		}
	}
	
	/**
	 * Reads the routing type from the envelope, which must not be null, and picks the failure
	 * status as above.
	 */
	public static void setDocStatusToFailure(BizDocEnvelope bizDocEnvelope) throws DatastoreException {
		if (bizDocEnvelope.getRoutingType().equals("RESUBMITTED")) {
			BizDocStore.changeStatus(bizDocEnvelope, "RESUBMITTED W/ ERROR", null);
		} else if (bizDocEnvelope.getRoutingType().equals("REPROCESSED")) {
			BizDocStore.changeStatus(bizDocEnvelope, "REPROCESSED W/ ERROR", null);
		} else {
			BizDocStore.changeStatus(bizDocEnvelope, "DONE W/ ERRORS", null);
		}
	}

	public static void setDocStatusToSuccess(BizDocEnvelope bizDocEnvelope)
			throws DatastoreException {
		if (bizDocEnvelope.getRoutingType().equals("RESUBMITTED")) {
			BizDocStore.changeStatus(bizDocEnvelope, "RESUBMITTED", null);
		} else if (bizDocEnvelope.getRoutingType().equals("REPROCESSED")) {
			BizDocStore.changeStatus(bizDocEnvelope, "REPROCESSED", null);
		} else {
			BizDocStore.changeStatus(bizDocEnvelope, "DONE", null);
		}
	}


}
