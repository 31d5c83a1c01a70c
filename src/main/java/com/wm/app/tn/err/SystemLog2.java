/*
 * Looks up localized message texts, formats them, and routes log output to the server journal and
 * to the database activity log, all through static state. init must run first: it fills the
 * facility-to-bundle table, registers product "TNS" and its nine facilities with the journal
 * handler, and creates the journal producer. Formatting takes the pattern stored under the minor
 * number in the facility's bundle and fills it with MessageFormat, reusing per-thread argument
 * arrays. Journal logging goes through the producer only once one exists, while dbLog writes an
 * activity entry when its type is within the database log level. Until init has filled BUNDLE_TBL,
 * any resource lookup or format call throws NullPointerException, and once init_silent is called,
 * formatting returns empty text and the silent checks drop journal and database output.
 */
package com.wm.app.tn.err;

import com.entrust.toolkit.security.provider.Initializer;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.JournalLog;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.log.JournalLogHandler;
import com.wm.app.log.JournalLogProducer;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.EventOperations;
import com.wm.app.tn.resources.TNFacilitiesBundle;
import com.wm.app.tn.util.Config;
import com.wm.data.IData;
import com.wm.util.Debug;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.template.Reporter;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Stack;
import java.util.WeakHashMap;

public class SystemLog2 {

	public static final int MESSAGE = 2;
	public static final int UNKNOWN = -1;
	public static final String[] TYPE_NAMES = ActivityLogEntry.TYPE_NAMES;

	public static final int CRITICAL = 0;
	public static final int ERROR = 1;
	public static final int WARNING = 2;
	public static final int INFO = 3;
	public static final int DEBUG = 4;

	public static final String TN_DB_LOG_CATEGORY_TO_EXCLUDE = "tn.db.log.categoryToExclude";

	/**
	 * Read lazily from the tn.db.log.level system property, which defaults to 2.
	 */
	public static int DB_LOG_LEVEL = UNKNOWN;
	
	/**
	 * Replaced as a whole by setCategoryListToExclude and never changed in place here; the empty
	 * default is immutable.
	 */
	public static Set<String> EXCLUDED_CLASSES = Collections.EMPTY_SET;
	
	public static final int FAC_DATABASE = 0;
	public static final int FAC_DOCUMENT = 1;
	public static final int FAC_GENERAL = 2;
	public static final int FAC_PARTNER = 3;
	public static final int FAC_QUERY = 4;
	public static final int FAC_ROUTING = 5;
	public static final int FAC_SECURITY = 6;
	public static final int FAC_WEBMGR = 7;
	public static final int FAC_EDI = 8;

	private static final String _prod = "TNS";
	/**
	 * Guards the journal handler registration in init so concurrent callers do not register the
	 * product twice.
	 */
	private static final Object _prodLock = new Object();

	/**
	 * Maps four-digit facility codes such as "0005" to their descriptions; init registers each
	 * with the journal.
	 */
	private static Hashtable FACILITYCODE_TBL;
	private static JournalLogProducer _logProducer = null;
	/**
	 * Once set by init_silent it is never cleared in this class, so formatting and logging stay
	 * off for the life of the JVM.
	 */
	private static boolean silent = false;

	/**
	 * Keys are facility numbers as strings ("0" to "8"), values are the base names passed to
	 * ResourceBundle.getBundle.
	 */
	private static Hashtable BUNDLE_TBL;

	private static Locale LOCALE;

	public static Locale getDefaultLocale() {
		return LOCALE;
	}

	public static void init_silent() {
		silent = true;
	}

	/**
	 * Errors from init are ignored so the provider setup on the next line still runs.
	 */
	public static void testInit() {
		try {
			init(null);
		}
		catch (Exception e) {
		}
		Initializer.getInstance().setProviders(1);
	}

	public static void init(Locale loc) throws Exception {
		if (loc == null) {
			LOCALE = Locale.getDefault();
		}
		else {
			LOCALE = loc;
		}

		// Rebuilt on every init call, so a later call replaces the bundle names and the locale
		// together.
		BUNDLE_TBL = new Hashtable(30);
		BUNDLE_TBL.put(String.valueOf(FAC_DATABASE), "com.wm.app.tn.resources.DatabaseMsgRes");
		BUNDLE_TBL.put(String.valueOf(FAC_DOCUMENT), "com.wm.app.tn.resources.DocumentMsgRes");
		BUNDLE_TBL.put(String.valueOf(FAC_GENERAL), "com.wm.app.tn.resources.GeneralMsgRes");
		BUNDLE_TBL.put(String.valueOf(FAC_PARTNER), "com.wm.app.tn.resources.PartnerMsgRes");
		BUNDLE_TBL.put(String.valueOf(FAC_QUERY), "com.wm.app.tn.resources.QueryMsgRes");
		BUNDLE_TBL.put(String.valueOf(FAC_ROUTING), "com.wm.app.tn.resources.RoutingMsgRes");
		BUNDLE_TBL.put(String.valueOf(FAC_SECURITY), "com.wm.app.tn.resources.SecurityMsgRes");
		BUNDLE_TBL.put(String.valueOf(FAC_WEBMGR), "com.wm.app.tn.resources.WebMgrMsgRes");
		BUNDLE_TBL.put(String.valueOf(FAC_EDI), "com.wm.app.tn.resources.EDIResourceBundle");

		// Register with journal log
		JournalLogHandler handler = null;
		Hashtable prods = null;
		int[] facilities = null;

		FACILITYCODE_TBL = new Hashtable(10);
		FACILITYCODE_TBL.put("0000", TNFacilitiesBundle.facDatabase);
		FACILITYCODE_TBL.put("0001", TNFacilitiesBundle.facDocument);
		FACILITYCODE_TBL.put("0002", TNFacilitiesBundle.facGeneral);
		FACILITYCODE_TBL.put("0003", TNFacilitiesBundle.facPartner);
		FACILITYCODE_TBL.put("0004", TNFacilitiesBundle.facQuery);
		FACILITYCODE_TBL.put("0005", TNFacilitiesBundle.facRouting);
		FACILITYCODE_TBL.put("0006", TNFacilitiesBundle.facSecurity);
		FACILITYCODE_TBL.put("0007", TNFacilitiesBundle.facWebMngr);
		FACILITYCODE_TBL.put("0008", TNFacilitiesBundle.facEDI);
		// If no journal handler exists the method returns here, leaving _logProducer null (journal
		// logging becomes a no-op) and skipping the exclusion setup, so EXCLUDED_CLASSES stays
		// empty.
		synchronized (_prodLock) {
			handler = JournalLog.getHandler();
			if (handler == null) {
				return;
			}

			prods = handler.getFilterProductIds();
			if (prods != null) {
				facilities = (int[]) prods.get(_prod);
			}

			// Register the component only if the handler does not know the product yet
			if (facilities == null) {
				JournalLogger.registerComponent(_prod, TNFacilitiesBundle.tnCompDesc);
			}
			// Hashtable key order is unspecified, so the order of codes in this array is not
			// fixed.
			int[] tnFacilityCodes = new int[FACILITYCODE_TBL.size()];
			String facilityCode = null;
			String facilityDesc = null;
			Set facilityCodeSet = FACILITYCODE_TBL.keySet();
			Iterator facilityCodeSetIterator = facilityCodeSet.iterator();
			int i = 0;
			while (facilityCodeSetIterator.hasNext()) {
				facilityCode = (String) facilityCodeSetIterator.next();
				tnFacilityCodes[i] = Integer.parseInt(facilityCode);
				facilityDesc = (String) FACILITYCODE_TBL.get(facilityCode);
				// Each key is parsed and formatted back to four digits, e.g. "0005" becomes 5 and
				// then "0005" again.
				JournalLogger.registerFacility(_prod, new DecimalFormat("0000").format(tnFacilityCodes[i]), facilityDesc);
				i++;
			}
			handler.addFilterProductId(_prod, tnFacilityCodes);
			_logProducer = JournalLog.newProducer();
		}

		setCategoryListToExclude(System.getProperty(SystemLog2.TN_DB_LOG_CATEGORY_TO_EXCLUDE));
	}

	static final String[] NULL_ARY = new String[0];

	public static String getResource(int facilityCode, int minor) {
		return doGetResource(facilityCode, minor, true);
	}

	/**
	 * With isServer true, or with no session or session locale, the server-wide LOCALE picks the
	 * bundle; otherwise the calling session's locale does. An unknown facility code gives null
	 * before any bundle is loaded.
	 */
	private static String doGetResource(int facilityCode, int minor, boolean isServer) {
		ResourceBundle bundle = null;
		String bundleNm = (String) BUNDLE_TBL.get(String.valueOf(facilityCode));

		if (bundleNm == null) {
			return null;
		}
		if (!isServer && InvokeState.getCurrentSession() != null && InvokeState.getCurrentSession().getLocale() != null) {
			Locale clientL = InvokeState.getCurrentSession().getLocale();
			bundle = ResourceBundle.getBundle(bundleNm, clientL);
		}
		else {

			bundle = ResourceBundle.getBundle(bundleNm, LOCALE);
		}
		if (bundle == null) {
			return null;
		}
		// The minor number, as a decimal string, is the key in the bundle, e.g. minor 1045 reads
		// key "1045".
		String val = (String) bundle.getObject(String.valueOf(minor));
		if (val == null) {
			return (null);
		}
		else {
			return (val);
		}
	}

	public static String getMessage(int facilityCode, int minor, boolean isServer) {
		return doGetResource(facilityCode, minor, isServer);
	}

	public static String getMessage(int facilityCode, int minor) {
		return getMessage(facilityCode, minor, true);
	}

	/**
	 * Builds "ClassName: message"; a throwable without a message yields the text "null" after the
	 * colon.
	 */
	public static String getMessage(Throwable t) {
		StringBuffer buf = new StringBuffer();

		buf.append(t.getClass().getName());
		buf.append(": ");
		buf.append(t.getLocalizedMessage());

		return (buf.toString());
	}

	public static String getStackTrace(Throwable t) {
		CharArrayWriter chars = new CharArrayWriter();

		// Captures the full trace, causes included, as text instead of writing it to a stream.
		t.printStackTrace(new PrintWriter(chars));
		return (chars.toString());
	}

	/**
	 * The resource text is re-emitted through MessageFormat.toPattern before Reporter fills it
	 * from the pipeline data, and the UTF-8 bytes Reporter produces are decoded back into a
	 * String.
	 */
	public static String report(int facilityCode, int minor, IData pipe) {
		Reporter r = null;
		String msg = doGetResource(facilityCode, minor, true);

		MessageFormat f = new MessageFormat(msg);
		r = new Reporter(f.toPattern(), "UTF8");
		return (Strings.getStringUTF8(r.reportIData(pipe)));
	}

	/**
	 * Weak keys let a thread's arrays be dropped once the thread is collected; the synchronized
	 * wrapper is needed because every calling thread reads and writes this map.
	 */
	static Map arrayCache = Collections.synchronizedMap(new WeakHashMap());

	// Per-thread argument arrays of length 1..5, reused by the format methods
	private static Object[] getArray(int len) {
		// len must be 1 to 5; any other value goes outside the five preallocated arrays and throws
		// ArrayIndexOutOfBoundsException.
		Thread t = Thread.currentThread();
		Object[][] ary = (Object[][]) arrayCache.get(t);

		if (ary == null) {
			// The arrays are reused across calls on the same thread, and each caller overwrites
			// every slot of its length before formatting, so earlier arguments are never read.
			arrayCache.put(t, ary = new Object[][] { new Object[1], new Object[2], new Object[3], new Object[4], new Object[5] });
		}

		return (ary[len - 1]);
	}

	public static final int MSG_IDX = 0;
	public static final int ACT_IDX = 1;
	public static final int LEV_IDX = 2;

	/**
	 * The format overloads below all delegate to serverFormat, i.e. they use the server locale;
	 * the clientFormat overloads prefer the caller's session locale.
	 */
	public static String format(int facilityCode, int minor) {
		return serverFormat(facilityCode, minor);
	}

	public static String serverFormat(int facilityCode, int minor) {
		return doFormat(facilityCode, minor, true, null);
	}

	public static String clientFormat(int facilityCode, int minor) {
		return doFormat(facilityCode, minor, false, null);
	}

	public static String format(int facilityCode, int minor, Object arg1) {
		return serverFormat(facilityCode, minor, arg1);
	}

	public static String serverFormat(int facilityCode, int minor, Object arg1) {
		// Uses the thread's cached one-slot array instead of allocating a new one on each call.
		Object[] ary = getArray(1);

		ary[0] = arg1;
		return doFormat(facilityCode, minor, true, ary);
	}

	public static String clientFormat(int facilityCode, int minor, Object arg1) {
		Object[] ary = getArray(1);

		ary[0] = arg1;
		return doFormat(facilityCode, minor, false, ary);
	}

	public static String format(int facilityCode, int minor, Object arg1, Object arg2) {
		return serverFormat(facilityCode, minor, arg1, arg2);
	}

	public static String serverFormat(int facilityCode, int minor, Object arg1, Object arg2) {
		Object[] ary = getArray(2);

		ary[0] = arg1;
		ary[1] = arg2;
		return doFormat(facilityCode, minor, true, ary);
	}

	public static String clientFormat(int facilityCode, int minor, Object arg1, Object arg2) {
		Object[] ary = getArray(2);

		ary[0] = arg1;
		ary[1] = arg2;
		return doFormat(facilityCode, minor, false, ary);
	}

	public static String format(int facilityCode, int minor, Object arg1, Object arg2, Object arg3) {
		return serverFormat(facilityCode, minor, arg1, arg2, arg3);
	}

	public static String serverFormat(int facilityCode, int minor, Object arg1, Object arg2, Object arg3) {
		Object[] ary = getArray(3);

		ary[0] = arg1;
		ary[1] = arg2;
		ary[2] = arg3;
		return doFormat(facilityCode, minor, true, ary);
	}

	public static String clientFormat(int facilityCode, int minor, Object arg1, Object arg2, Object arg3) {
		Object[] ary = getArray(3);

		ary[0] = arg1;
		ary[1] = arg2;
		ary[2] = arg3;
		return doFormat(facilityCode, minor, false, ary);
	}

	public static String format(int facilityCode, int minor, Object arg1, Object arg2, Object arg3, Object arg4) {
		return serverFormat(facilityCode, minor, arg1, arg2, arg3, arg4);
	}

	public static String serverFormat(int facilityCode, int minor, Object arg1, Object arg2, Object arg3, Object arg4) {
		Object[] ary = getArray(4);

		ary[0] = arg1;
		ary[1] = arg2;
		ary[2] = arg3;
		ary[3] = arg4;
		return doFormat(facilityCode, minor, true, ary);
	}

	public static String clientFormat(int facilityCode, int minor, Object arg1, Object arg2, Object arg3, Object arg4) {
		Object[] ary = getArray(4);

		ary[0] = arg1;
		ary[1] = arg2;
		ary[2] = arg3;
		ary[3] = arg4;
		return doFormat(facilityCode, minor, false, ary);
	}

	public static String format(int facilityCode, int minor, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
		return serverFormat(facilityCode, minor, arg1, arg2, arg3, arg4, arg5);
	}

	public static String serverFormat(int facilityCode, int minor, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
		Object[] ary = getArray(5);

		ary[0] = arg1;
		ary[1] = arg2;
		ary[2] = arg3;
		ary[3] = arg4;
		ary[4] = arg5;
		return doFormat(facilityCode, minor, true, ary);
	}

	public static String clientFormat(int facilityCode, int minor, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
		Object[] ary = getArray(5);

		ary[0] = arg1;
		ary[1] = arg2;
		ary[2] = arg3;
		ary[3] = arg4;
		ary[4] = arg5;
		return doFormat(facilityCode, minor, false, ary);
	}

	public static String format(int facilityCode, int minor, Object[] args) {
		return serverFormat(facilityCode, minor, args);
	}

	public static String serverFormat(int facilityCode, int minor, Object[] args) {
		return doFormat(facilityCode, minor, true, args);
	}

	public static String clientFormat(int facilityCode, int minor, Object[] args) {
		return doFormat(facilityCode, minor, false, args);
	}

	/**
	 * Outcomes: silent gives "", an unknown facility gives null, and a known facility with no text
	 * formats the empty pattern to "". With pattern "{0} and {1}" and args {"aaa", "bbb"} the
	 * result is "aaa and bbb".
	 */
	public static String doFormat(int facilityCode, int minor, boolean isServer, Object[] args) {
		if (silent) {
			return ("");
		}

		String bundleName = (String) BUNDLE_TBL.get(String.valueOf(facilityCode));

		if (bundleName == null) {
			return (null);
		}

		MessageFormat f = null;
		String str = doGetResource(facilityCode, minor, isServer);

		if (str != null) {
			f = new MessageFormat(str);
		}

		if (f == null) {
			f = new MessageFormat("");
		}

		StringBuffer msg = new StringBuffer();

		try {
			if (f != null) {
				msg = f.format(args, msg, null);
			}
		}
		catch (Exception e) {
			// Reports which message failed as "facility minor", e.g. "2 1043", and returns
			// whatever had been appended before the failure.
			String codeStr = Integer.toString(facilityCode) + " " + Integer.toString(minor);
			logCritical(FAC_GENERAL, 1010, new String[] { codeStr, e.toString() });
		}
		return (msg.toString());
	}

	public static void log(int priority, Throwable thr) {
		if (silent) {
			return;
		}

		// Lower numbers are more severe: with the journal level at WARNING (2), an INFO (3) call
		// returns here while CRITICAL (0) and ERROR (1) pass.
		if (JournalLogger.getLevel() < priority) {
			return;
		}

		Debug.log(priority, thr, null);

		// The server error log is written only while the datastore is online; Debug.log runs
		// regardless.
		if (!Datastore.isOffLine()) {
			ServerAPI.logError(thr);
		}
	}

	/**
	 * Without a producer (init not run, or no journal handler) the entry is dropped. The bundle
	 * name, null for an unknown facility, is passed with the arguments and defaultText to the
	 * producer.
	 */
	public static void log(int severity, int facilityCode, int minor, String[] args, String defaultText) {
		if (_logProducer != null) {
			String bundleName = (String) BUNDLE_TBL.get(String.valueOf(facilityCode));
			_logProducer.logEntry(bundleName, _prod, facilityCode, minor, severity, defaultText, args, false);
		}

	}

	public static void log(int severity, int facilityCode, int minor, String[] args) {
		log(severity, facilityCode, minor, args, null);
	}

	public static void log(int severity, int facilityCode, int minor, String arg) {
		log(severity, facilityCode, minor, new String[] { arg }, null);
	}

	public static void log(int severity, int facilityCode, int minor) {
		log(severity, facilityCode, minor, null, null);
	}

	public static void log(int severity, String defaultMessage) {
		// Free text is logged as general message 1082 with the text as its only argument.
		log(severity, FAC_GENERAL, 1082, new String[] { defaultMessage }, null);
	}

	public static void logCritical(int facilityCode, int minor, String[] args, String defaultMessage) {
		log(CRITICAL, facilityCode, minor, args, defaultMessage);
	}

	public static void logCritical(int facilityCode, int minor, String[] args) {
		log(CRITICAL, facilityCode, minor, args, null);
	}

	public static void logCritical(int facilityCode, int minor, String arg) {
		log(CRITICAL, facilityCode, minor, new String[] { arg }, null);
	}

	public static void logCritical(int facilityCode, int minor, String arg1, String arg2) {
		log(CRITICAL, facilityCode, minor, new String[] { arg1, arg2 }, null);
	}

	public static void logCritical(int facilityCode, int minor) {
		log(CRITICAL, facilityCode, minor, null, null);
	}

	public static void logCritical(String defaultMessage) {
		log(CRITICAL, FAC_GENERAL, 1082, new String[] { defaultMessage }, null);
	}

	public static void logCritical(Throwable thr) {
		log(CRITICAL, thr);
	}

	public static void logError(int facilityCode, int minor, String[] args, String defaultMessage) {
		log(ERROR, facilityCode, minor, args, defaultMessage);
	}

	public static void logError(int facilityCode, int minor, String[] args) {
		log(ERROR, facilityCode, minor, args, null);
	}

	public static void logError(int facilityCode, int minor, String arg) {
		log(ERROR, facilityCode, minor, new String[] { arg }, null);
	}

	public static void logError(int facilityCode, int minor) {
		log(ERROR, facilityCode, minor, null, null);
	}

	public static void logError(String defaultMessage) {
		log(ERROR, FAC_GENERAL, 1082, new String[] { defaultMessage }, null);
	}

	public static void logError(Throwable thr) {
		log(ERROR, thr);
	}

	/**
	 * Writes two entries: the text as message 1082, then the throwable through the level-checked
	 * path.
	 */
	public static void logError(String defaultMessage, Throwable thr) {
		log(ERROR, FAC_GENERAL, 1082, new String[] { defaultMessage }, null);
		log(ERROR, thr);
	}

	public static void logWarning(int facilityCode, int minor, String[] args, String defaultMessage) {
		log(WARNING, facilityCode, minor, args, defaultMessage);
	}

	public static void logWarning(int facilityCode, int minor, String[] args) {
		log(WARNING, facilityCode, minor, args, null);
	}

	public static void logWarning(int facilityCode, int minor, String arg) {
		log(WARNING, facilityCode, minor, new String[] { arg }, null);
	}

	public static void logWarning(int facilityCode, int minor, String arg1, String arg2) {
		log(WARNING, facilityCode, minor, new String[] { arg1, arg2 }, null);
	}

	public static void logWarning(int facilityCode, int minor, String arg1, String arg2, String arg3) {
		log(WARNING, facilityCode, minor, new String[] { arg1, arg2, arg3 }, null);
	}

	public static void logWarning(int facilityCode, int minor) {
		log(WARNING, facilityCode, minor, null, null);
	}

	public static void logWarning(String defaultMessage) {
		log(WARNING, FAC_GENERAL, 1082, new String[] { defaultMessage }, null);
	}

	public static void logWarning(Throwable thr) {
		log(WARNING, thr);
	}

	public static void logInfo(int facilityCode, int minor, String[] args, String defaultMessage) {
		log(INFO, facilityCode, minor, args, defaultMessage);
	}

	public static void logInfo(int facilityCode, int minor, String[] args) {
		log(INFO, facilityCode, minor, args, null);
	}

	public static void logInfo(int facilityCode, int minor, String arg) {
		log(INFO, facilityCode, minor, new String[] { arg }, null);
	}

	public static void logInfo(int facilityCode, int minor, String arg1, String arg2) {
		log(INFO, facilityCode, minor, new String[] { arg1, arg2 }, null);
	}

	public static void logInfo(int facilityCode, int minor, String arg1, String arg2, String arg3) {
		log(INFO, facilityCode, minor, new String[] { arg1, arg2, arg3 }, null);
	}

	public static void logInfo(int facilityCode, int minor) {
		log(INFO, facilityCode, minor, null, null);
	}

	public static void logInfo(String defaultMessage) {
		log(INFO, FAC_GENERAL, 1082, new String[] { defaultMessage }, null);
	}

	public static void logInfo(Throwable thr) {
		log(INFO, thr);
	}

	public static void logDebug(int facilityCode, int minor) {
		log(DEBUG, facilityCode, minor, null, null);
	}

	public static void dbLog(int type, String brief, String full, String doc, String partner) {
		// Entries with a type above the database log level are dropped; with the default level 2,
		// types 0 to 2 are kept.
		if (getDBLogLevel() < type) {
			return;
		}

		if (silent) {
			return;
		}

		ActivityLogEntry e = new ActivityLogEntry(type, "General", brief, full);

		// The related document id is set only when Config.isMWSArchiveQuery is false; the partner
		// id is always set.
		if (!Config.isMWSArchiveQuery()) {
			e.setRelatedDocId(doc);
		}
		e.setRelatedPartnerId(partner);
		dbLog(e);
	}
	
	public static int getDBLogLevel() {

		/**
		 * Reads tn.db.log.level from the system properties while the level is still unknown. If the value
		 * cannot be parsed, the level stays unknown and is read again on the next call.
		 */
		if (UNKNOWN == DB_LOG_LEVEL) {
			// The default "2" means the property value is never null here.
			String s = System.getProperty("tn.db.log.level", Integer.toString(MESSAGE));
			if (s != null) {
				try {
					DB_LOG_LEVEL = Integer.parseInt(s);
					// These log calls go to the journal, not the database, so reading the level
					// cannot recurse into dbLog.
					SystemLog2.logInfo("DB Logging level is set to : " + DB_LOG_LEVEL);
				}
				catch (Exception e) {
					// After a parse failure, e.g. "abc", DB_LOG_LEVEL stays -1, so every entry
					// type above -1 is dropped until a later call parses a value.
					SystemLog2.logWarning("Error while reading tn.db.log.level property. Setting it to default value -1. Error: "
							+ e.getMessage());
				}
			}
		}
		return DB_LOG_LEVEL;
	}

	public static void setCategoryListToExclude(String categoriesToExclude) {

		//Do not create HashSet when the excluded categories is empty
		if (Strings.isEmpty(categoriesToExclude)) {
			EXCLUDED_CLASSES = Collections.EMPTY_SET;
			return;
		}
		
		// Unbalanced brackets clear the exclusions and log general warning 27205 instead of
		// parsing.
		if (!validateParenthesis(categoriesToExclude)) {
			EXCLUDED_CLASSES = Collections.EMPTY_SET;
			SystemLog2.logWarning(SystemLog2.FAC_GENERAL, 27205);
			return;
		}
		Set<String> excludedClasses = new HashSet<String>();
		try {
			excludedClasses = getCategoriesToExclude(categoriesToExclude);
		}
		catch (Exception e) {
			// A parse failure logs warning 27206 and leaves the exclusions empty, since the empty
			// HashSet above is assigned.
			SystemLog2.logWarning(SystemLog2.FAC_GENERAL, 27206, e.getMessage());
		}
		EXCLUDED_CLASSES = excludedClasses;
	}
	
	/**
	 * Pairs the n-th '[' with the n-th ']' and keeps the text between them; text outside brackets
	 * is ignored. For "[x] [y]": '[' at 0 and ']' at 2 give "x", then '[' at 4 and ']' at 6 give
	 * "y". A string with no '[' or no ']' gives an empty set, and duplicate names collapse in the
	 * set.
	 */
	public static Set<String> getCategoriesToExclude(String categoriesToExclude) {

		Set<String> excludedClasses = new HashSet<String>();
		int openIndex = categoriesToExclude.indexOf("[");
		int closeIndex = categoriesToExclude.indexOf("]");
		if (openIndex >= 0 && closeIndex >= 0) {

			String s = categoriesToExclude.substring(openIndex + 1, closeIndex);
			excludedClasses.add(s);
			// The loop stops as soon as either bracket has no further occurrence.
			while (categoriesToExclude.indexOf("[", openIndex + 1) != -1 && categoriesToExclude.indexOf("]", closeIndex + 1) != -1) {
				openIndex = categoriesToExclude.indexOf("[", openIndex + 1);
				closeIndex = categoriesToExclude.indexOf("]", closeIndex + 1);
				s = categoriesToExclude.substring(openIndex + 1, closeIndex);
				excludedClasses.add(s);

			}
		}
		return excludedClasses;
	}
	
	// Checks that the square brackets in the string are balanced
	public static boolean validateParenthesis(String categoriesToExclude) {
		// Only ']' has a mapping, so it is the only character that pops the stack; '[' pushes, and
		// every other character is skipped.
		HashMap<Character, Character> mappings = new HashMap<Character, Character>();
		HashSet<Character> brackets = new HashSet<Character>();

		mappings.put(']', '[');

		brackets.add('[');
		brackets.add(']');

		Stack<Character> stack = new Stack<Character>();

		for (int i = 0; i < categoriesToExclude.length(); i++) {
			char c = categoriesToExclude.charAt(i);
			if (mappings.containsKey(c)) {
				// '#' stands in for an empty stack so a stray ']' fails the comparison: "[a]]"
				// returns false at the second ']'.
				char topElement = stack.empty() ? '#' : stack.pop();

				if (topElement != mappings.get(c)) {
					return false;
				}

			}
			else if (brackets.contains(c)) {
				stack.push(c);
			}
		}

		// Leftover '[' entries mean an unclosed bracket; an empty string or one with no brackets
		// is valid.
		return stack.isEmpty();
	}

	/**
	 * Returns 0 when the entry is filtered by level or silenced; otherwise returns the value from
	 * EventOperations.log.
	 */
	public static int dbLog(ActivityLogEntry e) {
		if (getDBLogLevel() < e.getEntryType()) {
			return (0);
		}

		if (silent) {
			return (0);
		}

		return (EventOperations.log(e));
	}

	public static void main(String[] args) throws Exception {
		// Initializes with the JVM default locale, then prints two general messages, the second
		// filled with two arguments.
		SystemLog2.init(null);

		System.err.println("  " + SystemLog2.serverFormat(SystemLog2.FAC_GENERAL, 1045));
		System.err.println("  " + SystemLog2.serverFormat(SystemLog2.FAC_GENERAL, 1043, "aaa", "bbb"));
	}
}
