package com.wm.app.tn.route;

import com.zallador.app.tn.eda.AbstractEventFactory;
import com.zallador.app.tn.eda.EDAClientInterface;
import com.zallador.app.tn.eda.EdaUtils;
import com.zallador.app.tn.eda.EventTypes;
import com.webmethods.common.mapi.Event;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.UnknownServiceException;
import com.wm.app.b2b.server.User;
import com.wm.app.tn.data.CloudSMTPConfig;
import com.wm.app.tn.db.BizDocAttributeStore;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.db.Counter;
import com.wm.app.tn.db.DatastoreException;
import com.wm.app.tn.db.ProfileOps;
import com.wm.app.tn.db.QueueOperations;
import com.wm.app.tn.delivery.DeliveryException;
import com.wm.app.tn.delivery.DeliveryService;
import com.wm.app.tn.delivery.DeliveryUtils;
import com.wm.app.tn.delivery.JobMgr;
import com.wm.app.tn.delivery.QueuingUtils;
import com.wm.app.tn.delivery.RoutingJob;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocErrorSet;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.EXMLException;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.manage.DocStatistics;
import com.wm.app.tn.manage.ServerManager;
import com.wm.app.tn.profile.Contact;
import com.wm.app.tn.profile.Corporation;
import com.wm.app.tn.profile.LookupStore;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.profile.ProfileSummary;
import com.wm.app.tn.util.B2BCloud;
import com.wm.app.tn.util.CloudUtils;
import com.wm.app.tn.util.I18NUtil;
import com.wm.app.tn.util.IDataCodingUtil;
import com.wm.app.tn.util.ThreadQueue;
import com.wm.app.tn.util.Utils;
import com.wm.app.tn.util.ValuesEmulatorUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.flow.MapSet;
import com.wm.lang.ns.NSName;
import com.wm.lang.xml.Document;
import com.wm.net.HttpHeader;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.template.Reporter;
import com.wm.util.tspace.Reservation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * Holds only static members; all state is in the static fields below, so it is shared by every
 * thread that routes documents.
 */
public class RoutingActions {

	/**
	 * Compared with the receiver's preferred protocol type in send; on a match in cloud mode the
	 * protocol value is a channel id and its channel name is logged instead.
	 */
	private static final String FLD_PREFPROTTYPE_CHANNEL = "Channel";
	
	/**
	 * Built by prepareSMTPInputForCloud on the first cloud alert and reused afterwards; if
	 * prepareConfig returns null the field stays null and the next alert tries again.
	 */
	static CloudSMTPConfig cloud_mail_config = null;
    /**
     * Filled together with mailFrom under m_lock by prepareSMTPInput the first time it is null;
     * while watt.server.smtpServer stays unset it is re-read on every alert and each alert fails.
     */
    static String mailHost = null;
    static String mailFrom = null;
    /**
     * Optional; read lazily by prepareSMTPInput and left out of the SMTP input when still null.
     */
    static String mailHostPort = null;
    static final Object m_lock = new Object();
    /**
     * Maps each Thread to its routing Stack; entries stay until setStack(null) is called for that
     * thread, because getStack adds one on first use.
     */
    static Hashtable stack_tbl = new Hashtable();
    /**
     * Empty pipeline passed to the Service HTTP request and response helpers in persist and
     * setResponse, which take a pipeline argument; it never holds data of its own.
     */
    static Values dummyVals = new Values();
    /**
     * -1 marks "not yet read"; pushStack replaces it with tn.recursion.max (default 0) on first
     * use and keeps it for the life of the class.
     */
    static int recurseMax = -1;

    /**
     * Handed to every RoutingJob built in invoke, so a reliable job ends up calling
     * wm.tn.route:invokeWrapper with the job pipeline.
     */
    static DeliveryService svc = new DeliveryService(
                                "Async Route", "wm.tn.route", "invokeWrapper");

    /**
     * Null-aware equality: two nulls are equal, a null and a non-null are not, otherwise
     * String.equals decides; e.g. str_eq(null, null) is true and str_eq(null, "A") is false.
     */
    public static boolean str_eq(String s1, String s2) {
	if (s1 == null) {
	    if (s2 == null)
		return true;
	    else
		return false;
	} else
	    return s1.equals(s2);
    }

    /**
     * Counts the entries on the current thread's stack whose rule name matches this rule, throws
     * IllegalStateException when that count exceeds recurseMax, and otherwise pushes {rule name,
     * internal id} and returns true. With recurseMax 2 and the rule already on the stack twice the
     * count is 2, so a third entry is pushed; a fourth attempt counts 3 and throws. A rule may
     * therefore appear recurseMax + 1 times. Each successful call must be matched by one popStack
     * on the same thread.
     */
    public static boolean pushStack(RoutingRule rule, BizDocEnvelope doc) {

	// Guard against a rule being matched again within the same
	// routing chain more often than tn.recursion.max allows.

	if (recurseMax == -1) {
	    // A non-numeric property is logged once as a warning and treated as 0, which allows each
	    // rule only once per chain.
	    try {
		recurseMax = Integer.parseInt(
		    System.getProperty("tn.recursion.max", "0"));
	    } catch(NumberFormatException e) {
		SystemLog2.logWarning(5, 4115);
		recurseMax = 0;
	    }
	}

	int recurseCount = 0;
	Stack s = getStack();
	String[] o;
	String nm;
	String new_nm = null;
	if (s == null)
	    return false;

	new_nm = rule.getName();
	// Names are compared with str_eq, so rules whose getName returns null are counted as the same
	// rule.
	for (int i = 0; i < s.size(); i++) {
	    o = (String [])s.elementAt(i);
	    nm = o[0];
	    if (str_eq(new_nm, nm)) {
	        recurseCount++;
	    }
	}

	// Two messages: with a limit of 0 the text carries only the rule name and document id,
	// otherwise it also carries the configured limit.
	if (recurseCount > recurseMax) {
	    if (recurseMax == 0) {
		throw new IllegalStateException(
			    SystemLog2.clientFormat(5,
				4002, new_nm, doc.getInternalId()));
	    } else {
		throw new IllegalStateException(
			    SystemLog2.clientFormat(5,
					4116,
					Integer.toString(recurseMax),
					new_nm, doc.getInternalId()));
	    }
	}

	// Each entry is a two-element array; only element 0, the rule name, is compared by later
	// pushStack calls.
	String o1[] = {new_nm, doc.getInternalId() };
	s.push(o1);
	return true;
    }

    /**
     * Removes the top entry of this thread's stack; java.util.Stack.pop throws EmptyStackException
     * when nothing was pushed, so call it only after a pushStack that returned true.
     */
    public static void popStack() {
	Stack s = getStack();
	if (s != null)
	    s.pop();
    }

    /**
     * Installs a given stack as the current thread's routing stack; passing null drops the entry
     * so the next getStack starts from an empty stack.
     */
    public static void setStack(Stack s) {
	Thread t = Thread.currentThread();
	if (s != null)
	    stack_tbl.put(t, s);
	else
	    stack_tbl.remove(t);
    }

    /**
     * Looks up the current thread's stack and, on first use, creates and registers an empty one,
     * so the result is not null.
     */
    public static Stack getStack() {
	Thread t = Thread.currentThread();
	Stack s = (Stack)stack_tbl.get(t);
	if (s == null) {
	    s = new Stack();
	    stack_tbl.put(t, s);
	}
	return s;
    }

    /**
     * Prepares a pipeline for a rule's service: the rule's own service input is merged in first,
     * then rule, bizdoc, sender and receiver are put, so these four keys replace any same-named
     * keys from the service input. A failed profile lookup is logged and swallowed; if the
     * receiver lookup fails after the sender lookup succeeded, the pipeline has sender but no
     * receiver. A null rule skips the merge and stores null under rule.
     */
    public static void fillPipeline(IData pipe,
				    RoutingRule rule,
				    BizDocEnvelope doc) {
	IData svc_in;
        if (rule != null) {
	    svc_in = rule.getServiceInput();
	    if (svc_in != null)
		IDataUtil.merge(svc_in, pipe);
        }
	ValuesEmulator.put(pipe, "rule", rule);
	ValuesEmulator.put(pipe, "bizdoc", doc);
	try {
          ValuesEmulator.put(pipe,
                   "sender",ProfileStore.getProfileSummary(doc.getSenderId()));
          ValuesEmulator.put(pipe,
                   "receiver", ProfileStore.getProfileSummary(doc.getReceiverId()));
	}
	catch (Exception e) {
          SystemLog2.log(8, "Exception caught in RoutingActions.fillPipeline()");
	}
    }

    /**
     * Renders the template r_tmpl against r_in, wrapped as Values, with UTF8 output encoding and
     * returns the produced bytes.
     */
    public static byte[] report(String r_tmpl, IData r_in, boolean invokes) {
	Reporter r = new Reporter(r_tmpl, "UTF8");
	return r.report(Values.use(r_in));
    }

    /**
     * Substitutes variable references in text with values from pipeline using MapSet parsing; on
     * any exception the text is returned unchanged, so callers cannot tell a failed substitution
     * from text with no variables.
     */
    public static String replaceVariables(String text, IData pipeline) {
	try {
	    String[] str = MapSet.parseVars(text);
	    Object [] paths = MapSet.processPath(str);
	    return MapSet.substituteVars(paths, pipeline);
	} catch (Exception e) {
	    return text;
	}
    }

    /**
     * Records an activity entry against a document and decides whether it is also written to the
     * database log. With a null document the entry gets no related id and is always logged.
     * Otherwise it is added to the document's error set and logged only when the document is
     * persisted and its persist option allows activity logging; an empty option on the document
     * falls back to the document type's pre-routing flag. Entries of type 0 are logged in every
     * case, e.g. an unpersisted document's error entry still reaches the log while its message
     * entries stay only in the error set.
     */
    public static void addError(BizDocEnvelope doc, ActivityLogEntry a) {
	BizDocErrorSet errs;
        boolean log = false;
	if (doc == null) {
	    a.setRelatedDocId(null);
            log = true;
	} else {
	    a.setRelatedDocId(doc.getInternalId());
	    errs = doc.getErrorSet();
	    errs.addError(a);
            boolean persistOption = true;
            if ("".equals(doc.getPersistOption()))
                persistOption = PreRoutingFlags.isPersistActLog(
                doc.getDocType().getPreRoutingFlags().getPersistOption());
            else
                persistOption = PreRoutingFlags.isPersistActLog(doc.getPersistOption());
            log = doc.isPersisted() && persistOption;
        }
	// error entries are always written to the activity log

	if (log ||
	    a.getEntryType() == 0) {
	    SystemLog2.dbLog(a);
	}
    }

    /**
     * Shorthand that sets system status ABORTED with no user status.
     */
    public static void setAborted(BizDocEnvelope doc, boolean save) {
	setAborted(doc, "ABORTED", null, save);
    }

    /**
     * Marks a document aborted: a status change happens only when sys or usr is non-null, and a
     * RESUBMITTED or REPROCESSED routing type replaces sys with the matching "... AND ABORTED"
     * status while keeping usr. An unpersisted document is then inserted when save is true. A
     * DatastoreException is only logged, so callers carry on after a failed status change.
     */
    public static void setAborted(BizDocEnvelope doc,
				  String sys,
				  String usr,
				  boolean save) {
	try {
	    if (sys != null || usr != null) {
                // keep the status for resubmission and reprocessing scenarios
		if("RESUBMITTED".equals(doc.getRoutingType())){
		    BizDocStore.changeStatus(doc, "RESUBMITTED AND ABORTED", usr, null);
		}else if("REPROCESSED".equals(doc.getRoutingType())){
		    BizDocStore.changeStatus(doc, "REPROCESSED AND ABORTED", usr, null);
		}else{
		    BizDocStore.changeStatus(doc, sys, usr, null);
		}
	    }
	    if (!doc.isPersisted() && save)
		BizDocStore.insertDocument(doc, true);
	} catch(DatastoreException e) {
	    SystemLog2.logWarning(e);
	}
    }

    /**
     * Runs the document type's verification service on pipe and records its result. With no
     * service configured an error entry is recorded, a verification event is published and the
     * method returns without aborting routing. Otherwise each entry in the service's "errors"
     * output is reclassed as Verification and recorded, but only entries of type 0 go into the
     * event's error list; a success message with elapsed milliseconds is added when "errorCount"
     * is below 1. A RoutingAbortedException from the service aborts the document and is rethrown;
     * any other exception becomes an error entry. The finally block publishes one verification
     * event whichever way the try ends.
     */
    public static void verify(BizDocEnvelope doc, IData pipe)
						throws RoutingAbortedException {
	Long stime=null;
	BizDocType t = doc.getDocType();
	String t_nm = t.getName();
	NSName n;
	ActivityLogEntry err = null;
	List<String> errors = new ArrayList<>();
	   
			
	n = t.getVerificationService();
	if (n == null) {
	    SystemLog2.log(5,
			   1,
			   5010, t_nm);
	    err = ActivityLogEntry.createError("Verification",
			      SystemLog2.serverFormat(1,
						      5009),
			      SystemLog2.serverFormat(1,
				    5008, t_nm));
	    addError(doc, err);
		    errors.add(err.getFullMessage());
			// Publish the verification event for a missing service
			if(EdaUtils.isTransactionEventsPublishable()){
				AbstractEventFactory instance = AbstractEventFactory
								.createFactory(EventTypes.VerificationEventType);
								EDAClientInterface.publish(instance,
										doc.getInternalId(), errors);
			}
				
	    return; // continue...
	}

	try {
	    SystemLog2.log(5, 1,
			   5029,
			   new String [] {t.getName(), doc.getInternalId(),
					  n.toString()});
		// Timing covers only the service call; stime stays null if the call throws.
		long start = System.currentTimeMillis();
	    Service.doInvoke(n, pipe);
		stime = (System.currentTimeMillis() - start);

	    ActivityLogEntry[] errs =
		(ActivityLogEntry[])ValuesEmulator.get(pipe, "errors");
	    if (errs != null) {
		for (int i = 0; i < errs.length; i++) {
		    errs[i].setEntryClass("Verification");
		    addError(doc, errs[i]);
			if (0 == errs[i].getEntryType()) {
			    errors.add(errs[i].getFullMessage());
			}
		}
	    }
	    // Success is judged by the errorCount output, not by the errors array, so a service
	    // returning warning entries with errorCount 0 gets both those entries and the success
	    // message.
	    int err_cnt = ValuesEmulator.getInt(pipe, "errorCount", 0);
	    if (err_cnt < 1) {
		err = ActivityLogEntry.createMessage("Verification",
			      SystemLog2.serverFormat(1,
						      5003),
			      SystemLog2.serverFormat(1,
						      5002,
						      t_nm,
						      n.toString(),
						      stime));
		addError(doc, err);
	    }
	} catch(Exception e) {
	   	// The exception carries the status values and the save flag to apply; in cloud mode the
	   	// service name is left out of the entry text.
	   	if (e instanceof RoutingAbortedException) {
		    SystemLog2.logWarning(5, 4102,
                                          e.getLocalizedMessage());
		    boolean save = ((RoutingAbortedException)e).getSave();
		    String st_sys = ((RoutingAbortedException)e).getSystemStatus();
		    String st_usr = ((RoutingAbortedException)e).getUserStatus();
		    ActivityLogEntry a = ActivityLogEntry.createError(
				       "Verification",
				       SystemLog2.serverFormat(
					5, 4070),
				       SystemLog2.serverFormat(
					1, 5036,
                                    ServerManager.isCloudMode() ? "" : doc.getDocType().getVerificationService(),
                                    e.getLocalizedMessage()));
		    addError(doc, a);
		    setAborted(doc, st_sys, st_usr, save);
		    // this will cause the thread to stop processing.
		    throw (RoutingAbortedException)e;
	    } else {
		SystemLog2.log(7, e);
		err = ActivityLogEntry.createError("Verification",
			      SystemLog2.serverFormat(1,
						      5025),
			      SystemLog2.serverFormat(1,
						      5024,
						      n.toString(),
						      SystemLog2.getStackTrace(e)));
		addError(doc, err);
			errors.add(err.getFullMessage());
	    }
		
	}finally {
		if(EdaUtils.isTransactionEventsPublishable()){
			AbstractEventFactory instance = AbstractEventFactory.createFactory(EventTypes.VerificationEventType);
			EDAClientInterface.publish(instance, doc.getInternalId(), errors);
		}
	}
	
    }

    /**
     * Runs the document type's signing service with the same flow as verify: a missing service
     * records an error and returns, returned "errors" entries are reclassed as Signing and
     * recorded, errorCount below 1 adds a success message with elapsed time, and a
     * RoutingAbortedException aborts the document and is rethrown. Unlike verify and validate it
     * publishes no event.
     */
    public static void sign(BizDocEnvelope doc, IData pipe)
						throws RoutingAbortedException {
	Long stime= null;
	BizDocType t = doc.getDocType();
	String t_nm = t.getName();
	NSName n;
	ActivityLogEntry err = null;

	n = t.getSigningService();
	if (n == null) {
	    SystemLog2.log(5, 3,
			   5027, t_nm);
	    err = ActivityLogEntry.createError("Signing",
			      SystemLog2.serverFormat(3,
						      5022),
			      SystemLog2.serverFormat(3,
				    5021, t_nm));
	    addError(doc, err);
	    return; // continue...
	}

	try {
	    SystemLog2.log(5, 3,
			   5016,
			   new String [] {t_nm, doc.getInternalId(),
					  n.toString()});
			// As in verify, stime stays null when the service call throws.
			long start = System.currentTimeMillis();
	    Service.doInvoke(n, pipe);
			stime = (System.currentTimeMillis() - start);

	    ActivityLogEntry[] errs =
		(ActivityLogEntry[])ValuesEmulator.get(pipe, "errors");
	    if (errs != null) {
		for (int i = 0; i < errs.length; i++) {
		    errs[i].setEntryClass("Signing");
		    addError(doc, errs[i]);
		}
	    }
	    int err_cnt = ValuesEmulator.getInt(pipe, "errorCount", 0);
	    if (err_cnt < 1) {
		err = ActivityLogEntry.createMessage("Signing",
			      SystemLog2.serverFormat(3,
						      5029),
			      SystemLog2.serverFormat (3,
						       5028,
						       t_nm, n.toString(), stime));
		addError(doc, err);
	    }
	} catch(Exception e) {
	    if (e instanceof RoutingAbortedException) {
		    SystemLog2.logWarning(5, 4102,
                                          e.getLocalizedMessage());
                    boolean save = ((RoutingAbortedException) e).getSave();
                    String st_sys = ((RoutingAbortedException) e).getSystemStatus();
                    String st_usr = ((RoutingAbortedException) e).getUserStatus();
                    ActivityLogEntry a = ActivityLogEntry.createError(
					   "Signing",
					   SystemLog2.serverFormat(
						5, 4070),
					   SystemLog2.serverFormat(
						1, 5037,
						doc.getDocType().getSigningService(),
                                                e.getLocalizedMessage()));
		    addError(doc, a);
		    setAborted(doc, st_sys, st_usr, save);
		    // this will cause the thread to stop processing.
		    throw (RoutingAbortedException)e;
	    } else {
	    SystemLog2.log(7, e);
	    err = ActivityLogEntry.createError("Signing",
			      SystemLog2.serverFormat(3,
						      5003),
			      SystemLog2.serverFormat(3,
						      5002,
						      n.toString(),
						      SystemLog2.getStackTrace(e)));
	    addError(doc, err);
	    }
	}
    }
    
    /**
     * Runs the document type's validation service with the same flow as verify, but every entry in
     * the service's "errors" output is added to the published error list, whatever its entry type.
     * The finally block publishes one validation event on success, failure and abort; the
     * missing-service path publishes its own event before returning.
     */
    public static void validate(BizDocEnvelope doc, IData pipe)
			throws RoutingAbortedException {
    	Long stime = null;
    	BizDocType t = doc.getDocType();
    	String t_nm = t.getName();
    	NSName n;
    	ActivityLogEntry err = null;
    	List<String> errors = new ArrayList<>();

    	n = t.getValidationService();
    	if (n == null) {
    		SystemLog2.log(5, 3, 7005, t_nm);
    		err = ActivityLogEntry.createError("Validation",
    				SystemLog2.serverFormat(3, 7003),
    				SystemLog2.serverFormat(3, 7002, t_nm));
    		addError(doc, err);
    		errors.add(err.getFullMessage());
 			// Publish the validation event for a missing service
 			if(EdaUtils.isTransactionEventsPublishable()){
 				AbstractEventFactory instance = AbstractEventFactory
 								.createFactory(EventTypes.ValidationEventType);
 				EDAClientInterface.publish(instance,
 						doc.getInternalId(), errors);
 			}

    		return; // continue...
    	}

    	try {
    		SystemLog2.log(5, 3, 7009, new String[] { t.getName(), doc.getInternalId(), n.toString() });
    		long start = System.currentTimeMillis();
    		Service.doInvoke(n, pipe);
    		stime = (System.currentTimeMillis() - start);

    		ActivityLogEntry[] errs = (ActivityLogEntry[]) ValuesEmulator.get(pipe, "errors");
    		if (errs != null) {
    			for (int i = 0; i < errs.length; i++) {
    				errs[i].setEntryClass("Validation");
    				addError(doc, errs[i]);
    				errors.add(errs[i].getFullMessage());
    			}
    		}

    		int err_cnt = ValuesEmulator.getInt(pipe, "errorCount", 0);
    		if (err_cnt < 1) {
    			// In cloud mode the first occurrence of a space followed by the service name is
    			// cut from the message; replaceFirst treats that text as a regular expression.
    			String fullMessage = SystemLog2.serverFormat(3, 7006, t_nm, n.toString(), stime);
    			// don't display the service name in cloud while showing the validation transaction activity log on the document details page
    			if (ServerManager.InstallMode.CLOUD.equals(ServerManager.getInstallationMode())) {
    				fullMessage = fullMessage.replaceFirst(" " + n.toString(), "");
    			}
    			err = ActivityLogEntry.createMessage("Validation",
    					SystemLog2.serverFormat(3, 7007), fullMessage);
    			addError(doc, err);
    		}
    	} catch (Exception e) {
    		if (e instanceof RoutingAbortedException) {
    			SystemLog2.logWarning(5, 4102, e.getLocalizedMessage());
    			boolean save = ((RoutingAbortedException) e).getSave();
    			String st_sys = ((RoutingAbortedException) e).getSystemStatus();
    			String st_usr = ((RoutingAbortedException) e).getUserStatus();
    			ActivityLogEntry a = ActivityLogEntry.createError("Validation",
    					SystemLog2.serverFormat(5, 4070),
    					SystemLog2.serverFormat(3, 7017, doc.getDocType().getValidationService(),
    							e.getLocalizedMessage()));
    			addError(doc, a);
    			setAborted(doc, st_sys, st_usr, save);
    			// this will cause the thread to stop processing.
    			throw (RoutingAbortedException) e;
    		} else {
    			SystemLog2.log(7, e);
    			err = ActivityLogEntry.createError(
    					"Validation",
    					SystemLog2.serverFormat(3,
				    7014),
    					SystemLog2.serverFormat(3,
				    7013,
    							n.toString(),
    							SystemLog2.getStackTrace(e)));
    			addError(doc, err);
    			errors.add(err.getFullMessage());
    		}
    	}finally {
			if (EdaUtils.isTransactionEventsPublishable()) {
				AbstractEventFactory instance = AbstractEventFactory.createFactory(EventTypes.ValidationEventType);
				EDAClientInterface.publish(instance, doc.getInternalId(), errors);
			}
		}
    }

    /**
     * Same as the four-argument form with no custom duplicate-check service, so a uniq value of
     * Custom cannot find a service here.
     */
    public static boolean persist(BizDocEnvelope doc, String uniq, boolean fail)
					throws DatastoreException {
	return persist(doc, uniq, null, fail);
    } 

    /**
     * Checks the document for duplicates according to uniq and then inserts it. Custom invokes
     * dupCheckSvc with the bizdoc and treats an output "duplicate" of "true", an unknown service,
     * or any other failure as a match; the four named modes call BizDocStore.checkUnique with a
     * mode number; a null or unrecognised uniq skips the check. A match with fail set returns
     * false before insertion, and the duplicate entry is then not attached to the document.
     * Otherwise the document is inserted, any duplicate entry is added, and true is returned. A
     * DatastoreException is recorded, turned into a 403 HTTP response and rethrown.
     */
    public static boolean persist(BizDocEnvelope doc, String uniq,
				  String dupCheckSvc,
				  boolean fail)
					throws DatastoreException {
	int nat_match;
	int utype;
	String nat_id, oth_id, snd_id, msg;
	String doc_id = doc.getInternalId();
	ActivityLogEntry err = null;
	snd_id = doc.getSenderId();

	try {
	    nat_match = 0;
	    if (uniq != null) {
		if (uniq.equals("Custom")) {

		    // A service name NSName cannot parse is reported without a document and stops the
		    // method with false, before any insertion.
		    NSName svc = NSName.create(dupCheckSvc);
		    if (svc == null) {
			err = ActivityLogEntry.createError(
					"Saving",
					SystemLog2.serverFormat(
					    0, 3018),
					SystemLog2.serverFormat(
					    0, 3019, dupCheckSvc));
			addError(null, err);
			return false;
		    } else {
			IData in = IDataFactory.create();
			ValuesEmulator.put(in, "bizdoc", doc);
			IData out = null;
			try {
			    out = Service.doInvoke(svc, in);
			    String dup = ValuesEmulator.getString(out, "duplicate");
			    if (dup != null && dup.equals("true")) {
			        doc.setDuplicate("true");
			        // The service's own non-empty message replaces the default entry text when
			        // present.
			        msg = ValuesEmulator.getNonEmptyString(out, "message");
			        err = ActivityLogEntry.createError(
					  "Saving",
					  SystemLog2.serverFormat(
					      0, 3020),
					  (msg == null ?
					   SystemLog2.serverFormat(0,
								   3020) :
					   msg));
			        nat_match = 1;
                            }
			} catch (UnknownServiceException use) {
			    err = ActivityLogEntry.createError(
					  "Saving",
					  SystemLog2.serverFormat(
					      0, 3018),
					  SystemLog2.serverFormat(
					      0, 3019,
					      svc.getFullName()));
			    nat_match = 1;
			} catch (Exception e) {
			    err = ActivityLogEntry.createError(
					  "Saving",
					  SystemLog2.serverFormat(0,
								  3001),
					  SystemLog2.serverFormat(0,
								  3002,
								  SystemLog2.getStackTrace(e)));
			    nat_match = 1;
			}
		    }
		} else {
		    // Mode numbers passed to checkUnique: 0 document id only, 1 with sender, 2 with sender
		    // and receiver, 3 with sender and document type id; oth_id stays null for 0 and 1.
		    // E.g. "Document ID and sender" gives utype 1 with the document id and sender id.
		    nat_id = doc.getDocumentId();
		    oth_id = null;
		    utype = Integer.MAX_VALUE;
		    if ("Document ID only".equals(uniq)) {
			utype = 0;
		    } else if ("Document ID and sender".equals(uniq)) {
		        utype = 1;
		    } else if ("Document ID, sender and receiver".equals(uniq)) {
		        utype = 2;
		        oth_id = doc.getReceiverId();
		    } else if ("Document ID, sender and document type".equals(uniq)) {
		        utype = 3;
		        oth_id = doc.getDocType().getId();
		    }
		    // Integer.MAX_VALUE marks an unrecognised mode, which skips the store lookup and
		    // counts as no match.
		    nat_match = (utype == Integer.MAX_VALUE) ?
		                   0 :
				   BizDocStore.checkUnique(utype,
							   doc.getInternalId(),
							   nat_id,
							   snd_id,
							   oth_id);
		    if (nat_match > 0) {
		        doc.setDuplicate("true");
			err = ActivityLogEntry.createError(
					  "Saving",
					  SystemLog2.serverFormat(
					      0, 3007),
					  SystemLog2.serverFormat(
					      0, 3008, Integer.valueOf(nat_match)));
		    }
		}
	    }
	    // if we duplicate-checked and failed and an exception was
	    // requested, stop here.
	    if (nat_match > 0 && fail)
		return false;
            // The duplicate entry is added only after insertion, so a duplicate saved with fail
            // false keeps its warning on the stored document.
            BizDocStore.insertDocument(doc, true);
	    if (err != null)
	        addError(doc, err);
	    SystemLog2.log(7,
			   0,
			   3003,
			   new String[] {doc_id, doc.getSenderId()});
	    return true;
	} catch (DatastoreException t) {
		// on an error, set the error to be returned by the HTTP request.
		SystemLog2.logInfo(0,
				   3017,
				   new String [] { doc_id, snd_id });
		SystemLog2.logInfo(t);
		err = ActivityLogEntry.createError(
				"Saving",
				SystemLog2.serverFormat(0,
							3001),
				SystemLog2.serverFormat(0,
							3002,
							SystemLog2.getStackTrace(t)));
		addError(doc, err);
		    
		// The response body is the exception message encoded with the platform default charset,
		// and Content-length is that byte count.
		byte[] data = t.getMessage().getBytes();
		Service.setResponse(dummyVals, data);
		HttpHeader rp_hdr = Service.getHttpResponseHeader(dummyVals);
		if (rp_hdr != null) {
			rp_hdr.setResponse(403,
				SystemLog2.serverFormat(5,
							4136,
							t.toString()));
			rp_hdr.setField("Content-type", "text/plain");
			rp_hdr.setField("Content-length",
					Integer.toString(data.length));
		}
		throw t;
	}
    }

    // Returns:
    // 	ActivityLogEntry	error entry on failure
    //	null			on success
    //
    public static ActivityLogEntry alert(BizDocEnvelope doc, String p_id,
					  String c_type,
					  String sub, String msg) {
	String addy = null;
	ActivityLogEntry err = null;
	boolean isB2B = false;
	boolean isHardCodedEmail = false;
	// a_id keeps the caller's original token; cloud-mode messages show it lowercased instead of
	// the resolved profile id.
	String a_id = p_id;
	
	if (p_id.equalsIgnoreCase("SENDER")) {
		p_id = doc.getSenderId();
	} else if (p_id.equalsIgnoreCase("RECEIVER")) {
		p_id = doc.getReceiverId();
	} else if (ServerManager.InstallMode.CLOUD.equals(ServerManager.getInstallationMode())
			&& p_id.equalsIgnoreCase("ENTERPRISE")) {
		// send the mail to the enterprise profile
		 p_id = ProfileStore.getMyID();
	}
	
	// A document without the needed sender or receiver id gives null here and ends the alert with
	// an error, as does the fixed id string compared here.
	if (p_id == null || "000000000000000000000000".equals(p_id)) {
	    SystemLog2.logInfo(5, 4010);
	    err = ActivityLogEntry.createError("Processing",
			   SystemLog2.serverFormat(5,
						   4068),
			   SystemLog2.serverFormat(5,
						   4067,
						   c_type));
	    if (doc != null)
	        err.setRelatedPartnerId(doc.getSenderId());
	    addError(doc, err);
	    return err;
	}

	SystemLog2.logInfo(5, 4065, new String [] {p_id, c_type});

	SystemLog2.log(7, 5,
		       4005,
		       new String [] {sub, msg});
        // p_id is set to null so later error entries carry no partner id for alerts to the
        // server's own error address.
        if (!ServerManager.InstallMode.CLOUD.equals(ServerManager.getInstallationMode()) && 
				(Strings.isEmpty(p_id) || p_id.startsWith("B2B"))) {
	    // null out partner id because it is an alert to B2B node in 
	    // a standard (non-cloud) installation
	    isB2B = true;
	    addy = System.getProperty("watt.server.errorMail");
	    p_id = null;
	} else if (p_id.indexOf("@") < 0) {
		try {
	                    // Contact emails are joined with commas, e.g. two contacts with emails e1
	                    // and e2 give "e1,e2"; null contacts are skipped. No contacts of the
	                    // requested type ends the alert with an error.
	                    Vector contacts = ProfileStore.getPartnerContacts(p_id, c_type);
	                    if (contacts.size() == 0) {
	                        if (ServerManager.InstallMode.CLOUD.equals(ServerManager.getInstallationMode())) {
	                            SystemLog2.logInfo(5, 4054, new String[] { a_id.toLowerCase(), c_type });
	                            err = ActivityLogEntry.createError(
	                                    "Processing",
	                                    SystemLog2.serverFormat(5, 4050),
	                                    SystemLog2.serverFormat(5, 4323, a_id.toLowerCase(), c_type));
	                        } else {
		                        SystemLog2.logInfo(5, 4054,
					                   new String [] {p_id, c_type});
		                    err = ActivityLogEntry.createError("Processing",
						   SystemLog2.serverFormat(5,
									   4050),
						   SystemLog2.serverFormat(5,
									   4051,
									   p_id, c_type));
	                        }
		    	err.setRelatedPartnerId(p_id);
		    	addError(doc, err);
		    	return err;
		    }
		    Enumeration elems = contacts.elements();
		    while (elems.hasMoreElements()) {
			Contact ctc;
		    	ctc = (Contact)elems.nextElement();
		    	if (ctc == null) continue;
		    	if (addy == null) {
			    addy = ctc.getEmail();
		    	} else {
			    addy = I18NUtil.concat(addy, ",", ctc.getEmail());
		    	}
		    }
		} catch (ProfileStoreException pse) {
	            if (ServerManager.InstallMode.CLOUD.equals(ServerManager.getInstallationMode())) {
	                SystemLog2.logInfo(5, 4088,
                                   new String [] { a_id.toLowerCase(), c_type, pse.toString() });
                    SystemLog2.logInfo(pse);
                    err = ActivityLogEntry.createError("Processing",
                                   SystemLog2.serverFormat(5, 4101),
                                   SystemLog2.serverFormat(5, 4324,
                                                a_id.toLowerCase(), c_type,
                                                SystemLog2.getStackTrace(pse)));
                } else {
                    SystemLog2.logInfo(5, 4088,
                                   new String [] {p_id, c_type, pse.toString()});
                    SystemLog2.logInfo(pse);
                    err = ActivityLogEntry.createError("Processing",
                                   SystemLog2.serverFormat(5,
                                                    4101),
                                   SystemLog2.serverFormat(5,
                                                    4100,
                                                    p_id, c_type, SystemLog2.getStackTrace(pse)));
				}
		err.setRelatedPartnerId(p_id);
		addError(doc, err);
		return err;
	    }
	} else {
   	    // An id containing '@' is itself the destination; p_id is cleared so entries from here on
   	    // have no related partner.
   	    isHardCodedEmail = true;
	    addy = p_id;
	    p_id = null;
	}

	// Reached when the error-mail property is unset or the collected contacts yield no address.
	if (Strings.isEmpty(addy)) {
	    if (ServerManager.InstallMode.CLOUD.equals(ServerManager.getInstallationMode())) {
            SystemLog2.logInfo(5, 4078, new String [] { a_id.toLowerCase(), c_type });
            err = ActivityLogEntry.createError("Processing",
                           SystemLog2.serverFormat(5, 4078),
                           SystemLog2.serverFormat(5, 4079, a_id.toLowerCase(), c_type));
	    } else {
	    SystemLog2.logInfo(5, 4078,
			   new String [] {p_id, c_type});
	    err = ActivityLogEntry.createError("Processing",
			   SystemLog2.serverFormat(5, 4078),
			   SystemLog2.serverFormat(5, 4079, p_id, c_type));
	    }
	    err.setRelatedPartnerId(p_id);
	    addError(doc, err);
	    return err;
	}
	if (isB2B) {
	    SystemLog2.log(7, 5, 4015);
	} else {
	    SystemLog2.log(7, 5, 4093, addy);
	}

	// Both input builders throw ServiceException when no mail host is configured, which is handled
	// below like a failed send.
	try {
		Values smtp_in;
		if (ServerManager.InstallMode.CLOUD.equals(ServerManager.getInstallationMode())) {
			smtp_in = prepareSMTPInputForCloud(sub, msg, addy);
		} else {
			smtp_in = prepareSMTPInput(sub, msg, addy);
		}
	    Values smtp_out = Service.doInvoke("pub.client", "smtp", smtp_in);
		String stat = smtp_out.getString("status");
	    SystemLog2.log(7, 5,
			   4037,
			   stat);
             // The alert event is published only after the SMTP service returns without exception;
             // the document id is null for alerts without a document.
             String docId=null;
		if(doc!=null)
			docId=doc.getInternalId();
        // Publish the AlertEmailEventType event for the sent email
			if(EdaUtils.isTransactionEventsPublishable()){
				AbstractEventFactory instance = AbstractEventFactory
						.createFactory(EventTypes.AlertEmailEventType);
				EDAClientInterface.publish(instance , docId, addy);
			}
	} catch(Exception e) {
	    SystemLog2.log(7, 5,
			   4008,
			   SystemLog2.getMessage(e));
		String errorMessage;
		// In cloud mode only the localized message goes into the entry, after the exception is
		// logged; other modes include the full stack trace.
		if (ServerManager.InstallMode.CLOUD.equals(ServerManager.getInstallationMode())) {
			SystemLog2.log(1, e);
			errorMessage = e.getLocalizedMessage();
		} else {
			errorMessage = SystemLog2.getStackTrace(e);
		}
	    err = ActivityLogEntry.createError("Processing",
			   SystemLog2.serverFormat(5,
						   4052),
			   SystemLog2.serverFormat(5,
						   4053,
						   addy, sub,
						   errorMessage));
	    err.setRelatedPartnerId(p_id);
	    addError(doc, err);
	    return err;
	}
	// The success text depends on which branch chose the address: server error address, literal
	// address, or partner contacts of c_type.
	String f_msg = null;
	if (isB2B) {
	    f_msg = SystemLog2.serverFormat(5,
					    4030,
					    sub);
	} else if (isHardCodedEmail) {
	    p_id = null;
	    f_msg = SystemLog2.serverFormat(5,
					    4007,
					    addy, sub);
	} else {
	    f_msg = SystemLog2.serverFormat(5,
					    4072,
					    c_type, sub);
	}
	err = ActivityLogEntry.createMessage("Processing",
	    SystemLog2.serverFormat(5, 4073), f_msg);
	addError(doc, err);
	// null signals success even though a message entry was recorded just above.
	return null;
    }

	/**
	 * Builds pub.client:smtp input from system properties: mailHost and mailFrom load once under
	 * m_lock, and a missing host throws ServiceException. The port is added only when set, and
	 * from is null when tn.mail.from is unset. Subject and body are sent as UTF8.
	 */
	private static Values prepareSMTPInput(String sub, String msg, String addy)
			throws ServiceException {
		//configure via watt.server.smtpServer and tn.mail.from
		synchronized (m_lock) {
			if (mailHost == null) {
				mailHost = System.getProperty("watt.server.smtpServer");
				mailFrom = System.getProperty("tn.mail.from");
			}
		}
		if (mailHost == null) {
			throw new ServiceException(
					SystemLog2.clientFormat(5, 4086));
		}
		if (mailHostPort == null) { // can be null
			mailHostPort = System.getProperty("watt.server.smtpServerPort");
		}

		// prepare input for pub.client:smtp
		Values smtp_in = new Values();
		smtp_in.put("mailhost", mailHost);
		if (mailHostPort != null) {
			smtp_in.put("mailhostPort", mailHostPort);
		}
		smtp_in.put("to", addy);
		smtp_in.put("from", mailFrom);
		smtp_in.put("subject", sub);
		smtp_in.put("subjectCharset", "UTF8");
		smtp_in.put("charset", "UTF8");
		smtp_in.put("body", msg);
		return smtp_in;
	}

	//prepares pub.client:smtp input from CloudSMTPConfig.prepareConfig()
	@B2BCloud
	private static Values prepareSMTPInputForCloud(String sub, String msg, String addy)
			throws ServiceException {
		if (null == cloud_mail_config) { // cloud_mail_config is static variable
			cloud_mail_config = CloudSMTPConfig.prepareConfig();
		}
		if (null != cloud_mail_config && !Strings.isEmpty(cloud_mail_config.getHost())) {
			Values smtp_in = new Values();
			smtp_in.put("mailhost", cloud_mail_config.getHost());
			smtp_in.put("mailhostPort", cloud_mail_config.getPort());
			// <auth> is passed only when a username is configured
			if (!Strings.isEmpty(cloud_mail_config.getUsername())) {
				Values auth = new Values();
				auth.put("user", cloud_mail_config.getUsername());
				auth.put("pass", cloud_mail_config.getPassword());
				smtp_in.put("auth", auth);
			}
			if (cloud_mail_config.isTls()) {
				Values secure = new Values();
				secure.put("transportLayerSecurity", "implicit");
				smtp_in.put("secure", secure);
			}
			smtp_in.put("to", addy);
			smtp_in.put("from", cloud_mail_config.getFromAddress());
			smtp_in.put("subject", sub);
			smtp_in.put("subjectCharset", "UTF8");
			smtp_in.put("charset", "UTF8");
			smtp_in.put("body", appendEmailCautionMessage(msg));
			return smtp_in;
		} else {
			throw new ServiceException(SystemLog2.clientFormat(5, 4316));
		}
	}
	
	/**
	 * Append the email caution message to mail body.
	 * @param msg - An email message
	 * @return Returns the email caution message appended to message.
	 */
	@B2BCloud
	private static String appendEmailCautionMessage(String msg) {
		StringBuilder sb = new StringBuilder();
		sb.append(SystemLog2.serverFormat(5, 4331));
		sb.append(msg);
		return sb.toString();
	}

    /**
     * True when the receiver of doc has routing turned off: its reliable jobs are then held.
     */
    static boolean isRoutingOff(BizDocEnvelope doc) {
		boolean routingOff = false;
		if (doc != null) {
			String receiverID = doc.getReceiverId();
			// Any lookup exception, a missing profile or a missing corporation leaves the result
			// false, so routing proceeds as if routing were on.
			try {
				Profile receiver = ProfileOps.getProfile(receiverID);
				if (receiver != null) {
					Corporation corp = receiver.getCorporation();
					if (corp != null && corp.isRoutingOff()) {
						// the receiver's corporation has routing turned off
						routingOff = true;
					}
				}
			} catch (Exception e) {
			}
		}
		return routingOff;
    }

    /**
     * Runs svc_nm for the document. "sync" (any case) calls invokeWrapper directly with throwif
     * true, so a RoutingAbortedException reaches the caller, and returns the service output. Other
     * types build a pipeline with a snapshot of the routing stack and a copied service input;
     * "reliable" on a persisted document starts a RoutingJob and returns an IData holding only
     * taskId, while the rest run on a worker thread and return null. type must be non-null, and
     * the service-invoke event is published for every type that returns normally.
     */
    public static IData invoke(BizDocEnvelope doc,
			       String svc_nm, IData svc_in, String type)
						throws RoutingAbortedException {
	IData svc_out = null;
	IData pipe;
	RoutingJob job = null;
	// Defaults are factor 1, no retries and a wait of 300; a non-numeric property makes parseInt
	// or parseLong throw before anything runs.
	int factor = Integer.parseInt(System.getProperty("tn.task.retryFactor", "1"));
	int retry = Integer.parseInt(System.getProperty("tn.task.maxRetries", "0"));
	long wait = Long.parseLong(System.getProperty("tn.task.ttw", "300"));

	if (type.equalsIgnoreCase("sync")) {
	    svc_out = invokeWrapper(doc, svc_nm, svc_in, type, true);
	} else {
	    boolean doRegularAsync = true;
	    // The clone is a snapshot, so pushes and pops on this thread after the hand-off do not
	    // change what the async run sees; the stored String[] entries themselves are shared.
	    Stack r_stk = getStack();
	    if (r_stk != null)
		r_stk = (Stack)r_stk.clone();
	    IData svc_in_clone = IDataFactory.create();

	    try {
		if (svc_in != null) {
		    // The binary round trip gives the async run its own copy, so changes the caller makes
		    // to svc_in later are not seen; node and $reservation are then put back as the
		    // original objects instead of decoded copies.
		    byte[] b = IDataCodingUtil.binEncode(svc_in);
		    svc_in_clone = IDataCodingUtil.binDecode(b);
		    // pass the Document and Reservation objects on by reference
		    // after binary decoding
		    ValuesEmulator.put(svc_in_clone, "node",
                                      (Document)ValuesEmulator.get(svc_in, "node"));
		    ValuesEmulator.put(svc_in_clone, "$reservation",
                                      (Reservation)ValuesEmulator.get(svc_in, "$reservation"));
		}
	    } catch (IOException ioe) {
		// A failed encode or decode aborts before anything is queued.
		throw new RoutingAbortedException(
			    SystemLog2.clientFormat(5, 4135));
	    }

	    SystemLog2.log(7, 5,
			   4021, svc_nm);
	    pipe = IDataFactory.create(4);
	    ValuesEmulator.put(pipe, "TNservice", svc_nm);
	    ValuesEmulator.put(pipe, "serviceInput", svc_in_clone);
	    ValuesEmulator.put(pipe, "bizdoc", doc);
	    ValuesEmulator.put(pipe, "throwIfAborted", "false");
	    ValuesEmulator.put(pipe, "invokeType", type);
	    if (r_stk != null) {
		ValuesEmulator.put(pipe, "routingStack", r_stk);
	    }	  	
		if(type.equalsIgnoreCase("reliable")){
			if (doc != null && doc.isPersisted()) {
				if (ServerManager.InstallMode.CLOUD.equals(ServerManager.getInstallationMode())) {
					try {
						// Profile limits replace the defaults only when greater than their neutral
						// values: retryLimit above 0, retryFactor above 1, ttw above 0. E.g.
						// retryLimit 3 with retryFactor 1 gives retry 3 and keeps factor 1; a
						// lookup failure keeps all defaults.
						IData limits = DeliveryUtils.getProfileLimits(doc);
						int profileRetryLimit = ValuesEmulator.getInt(limits, "retryLimit");
						if (profileRetryLimit > 0) {
							retry = profileRetryLimit;
						}
						int profileRetryFactor = ValuesEmulator.getInt(limits, "retryFactor");
						if (profileRetryFactor > 1) {
							factor = profileRetryFactor;
						}
						long profileTTW = ValuesEmulatorUtil.getLong(limits, "ttw");
						if (profileTTW > 0) {
							wait = profileTTW;
						}
					} catch (Exception e) {
						// routing goes on with the default limits
						SystemLog2.logError(e);
					}
				}
				JobMgr mgr = JobMgr.getJobMgr();
				job = new RoutingJob(Counter.next(), mgr.getServerId(), svc, pipe, wait, retry, factor);
				// The classification follows the same cloud-only service-name tests that
				// invokeWrapper uses to pick its log text.
				if (isIntegration(svc_nm)) {
					job.setClassification("Execute Integration");
				} else if (isWmioIntegration(svc_nm)) {
					job.setClassification("Execute WMIO");
				} else if (isWmioCloudContainer(svc_nm)) {
					job.setClassification("Execute WMIO CC");
				}
				// The job records the current user's name, or null when there is no invoke state
				// or no user.
				String currentUser = null;
				InvokeState state = InvokeState.getCurrentState();
				if (state != null) {
					User user = InvokeState.getCurrentUser();
					if (user != null) {
						currentUser = user.getName();
					}
				}
				job.setInvokeAsUser(currentUser);
				try {
					// The receiver's routing-off state is passed to startJob; on success the
					// caller gets the job id and the worker-thread path is skipped.
					mgr.startJob(job, isRoutingOff(doc));
					svc_out = IDataFactory.create(1);
					ValuesEmulator.put(svc_out, "taskId", job.getJobId());
					doRegularAsync = false;
				} catch (DeliveryException d) {
					ActivityLogEntry err = ActivityLogEntry.createError(
							"Processing",
							SystemLog2.serverFormat(5,
									4033, d.toString()));
					addError(doc, err);
					// we will do a regular async here
				}
				// release runs after both a started job and a DeliveryException, so a failed start
				// still returns the manager before falling back.
				mgr.release();
			} else {
				// not persisted: fall back to a regular async or skip it,
				// depending on tn.task.attempt.notPersisted
				String prop = System.getProperty("tn.task.attempt.notPersisted", "true");
				if (doc != null && "true".equalsIgnoreCase(prop)) {
					SystemLog2.logInfo(5, 4154,
							new String[] { doc.getInternalId(), svc_nm });
				} else {
					doRegularAsync = false;
					if (doc != null) {
						SystemLog2.logInfo(5, 4155,
								new String[] { doc.getInternalId(), svc_nm });
					}
				}
			}
		}
		// could be a regular "async" or a "reliable" one that failed to start
	    if (doRegularAsync) {
	    	try {
	    		// The async call returns nothing to the caller; a failure to queue it is turned
	    		// into RoutingAbortedException since the service never ran.
	    		ThreadQueue.doThreadInvoke("wm.tn.route", "invokeWrapper",pipe,true);
	    	} catch (Exception t) {
	    		// the service was never executed
	    		throw new RoutingAbortedException(t.toString());
	    	}
	    }
	}
	if(EdaUtils.isServiceExecutionTasksEventsPublishable()){
		AbstractEventFactory instance = AbstractEventFactory.createFactory(EventTypes.ServiceInvokeEventType);
		EDAClientInterface.publish(instance,doc.getInternalId(), svc_nm, type, doc);
	}
	return svc_out;
    }

    /**
     * Invokes svc_nm with svc_i and records exactly one activity entry for the run, unless an
     * abort is rethrown. A "$error" in the output counts as failure and moves the document to an
     * error status; otherwise a success message is built, with special text for the three cloud
     * service kinds. Any Throwable is caught: with throwif a RoutingAbortedException is rethrown
     * before any entry is recorded, otherwise an error entry is built and the document is moved to
     * an error status. Async runs that end without error status get a final success or failure
     * status.
     */
    public static IData invokeWrapper(BizDocEnvelope doc,
				      String svc_nm, IData svc_i,
				      String invokeType, boolean throwif)
						throws RoutingAbortedException {
	IData svc_o = null;
	NSName svc_nsn;
	IData svc_iData = null;
	String doc_id, snd_id, rec_id;
	String e_msg, e_typ, st;
	boolean dbLog = true;
	ActivityLogEntry a = null;
	doc_id = (doc == null) ? null : doc.getInternalId();
	snd_id = (doc == null) ? null : doc.getSenderId();
	rec_id = (doc == null) ? null : doc.getReceiverId();

	svc_nsn = NSName.create(svc_nm);

	if(doc != null && !doc.isPersisted())
	    dbLog = false;
	
	//Log service measurement info
	String logServiceName =  svc_nm ;
	// For these cloud service names svc_i must carry the matching details object, whose URL,
	// integration name or service is shown in place of the service name.
	if(isIntegration(svc_nm)) {
		IntegrationDetails integrationDetails = (IntegrationDetails) ValuesEmulator.get(svc_i, "integrationDetails");
		logServiceName = integrationDetails.getUrl();
	}
	 else if(isWmioIntegration(svc_nm)) {
	     WmioIntegrationDetails wmioIntegrationDetails = (WmioIntegrationDetails) ValuesEmulator.get(svc_i, "wmioIntegrationDetails");
	     logServiceName = wmioIntegrationDetails.getintegrationName();
	 } else if (isWmioCloudContainer(svc_nm))  {
	     WmioCloudContainerDetails wmioCloudContainerDetails =  (WmioCloudContainerDetails) ValuesEmulator.get(svc_i, "wmioCloudContainerDetails");
	     logServiceName = wmioCloudContainerDetails.getService();
	 } 
			 
	SystemLog2.log(7, 5,
		       4083, logServiceName);
	Long stime=null;
	long start;
	try {
		start = System.currentTimeMillis();
		//remove last error of previous run
		svc_iData=removeLastError(svc_i);
	    svc_o = Service.doInvoke(svc_nsn, svc_iData);
		stime = (System.currentTimeMillis() - start);

	    e_msg = ValuesEmulator.getString(svc_o, "$error");
	    e_typ = ValuesEmulator.getString(svc_o, "$errorType");
	    if (e_msg != null) {
			// One-shot statistics compare invokeType exactly, so only lowercase "sync" and "async"
			// are counted; reliable runs are not.
			if ("sync".equals(invokeType) || "async".equals(invokeType)) {
			    DocStatistics.updateOneShotStats(doc, false);
			}
		SystemLog2.logWarning(5,
				      4027,
				      new String [] {doc_id, logServiceName, e_msg});
		a = ActivityLogEntry.createError("Processing",
			   SystemLog2.serverFormat(5,
						   4012),
			   SystemLog2.serverFormat(5,
						   4011,
						   e_typ, e_msg,
						   logServiceName, svc_o.toString()));
		// The error status follows the current one: RESUBMITTED becomes RESUBMITTED W/ ERROR,
		// REPROCESSING or REPROCESSED becomes REPROCESSED W/ ERROR, anything else DONE W/ ERRORS;
		// failures here are ignored.
		try {
			if(doc.getSystemStatus().equalsIgnoreCase("RESUBMITTED"))
				BizDocStore.changeStatus(doc, "RESUBMITTED W/ ERROR", null);
			else if(doc.getSystemStatus().equalsIgnoreCase("REPROCESSING") ||
					doc.getSystemStatus().equalsIgnoreCase("REPROCESSED"))
				BizDocStore.changeStatus(doc, "REPROCESSED W/ ERROR", null);
			else
				BizDocStore.changeStatus(doc, "DONE W/ ERRORS", null);
		} catch (Exception ex) { }
	      } else {
		SystemLog2.log(6,
			       5,
			       4031, logServiceName);
		if (isIntegration(svc_nm)) {
			IData serviceOutput  =(IData) ValuesEmulator.get(svc_o, "serviceOutput");
			String contentResponse = ValuesEmulator.getString(serviceOutput, "statusMessage");
			a = ActivityLogEntry.createMessage("Processing",
		   SystemLog2.serverFormat(5, 4309) ,
		   SystemLog2.serverFormat(5,
					   4310, logServiceName, contentResponse, stime));
		}else	if (isWmioIntegration(svc_nm)) {
			IData serviceOutput  =(IData) ValuesEmulator.get(svc_o, "serviceOutput");
			String contentResponse = ValuesEmulator.getString(serviceOutput, "statusMessage");
			a = ActivityLogEntry.createMessage("Processing",
		   SystemLog2.serverFormat(5, 4321) ,
		   SystemLog2.serverFormat(5,
					   4322, logServiceName, contentResponse, stime));
		} else if (isWmioCloudContainer(svc_nm)) {
		  	IData serviceOutput  =(IData) ValuesEmulator.get(svc_o, "serviceOutput");
		  	String contentResponse = ValuesEmulator.getString(serviceOutput, "statusMessage");
                    String status = ValuesEmulator.getString(serviceOutput, "status");
		  	// A cloud container run whose output status is "fail" is recorded as an error even
		  	// without "$error", and that error entry later drives the async failure status.
		  	if ("fail".equalsIgnoreCase(status)) {
                                a = ActivityLogEntry.createError("Processing",
                                        SystemLog2.serverFormat(5, 4329) ,
                                        SystemLog2.serverFormat(5,
                                                                4328, logServiceName, contentResponse));
			} else {
                                // An empty statusMessage uses the text that shows only the service
                                // and elapsed time.
                                String fullMessage = Strings.isEmpty(contentResponse)
    					? SystemLog2.serverFormat(5, 4332,
                                                                  logServiceName, stime)
    					: SystemLog2.serverFormat(5,
    							4327, logServiceName, contentResponse,
    							stime);
                a = ActivityLogEntry.createMessage("Processing",
                                SystemLog2.serverFormat(5, 4326),
                                fullMessage);
            }
		} else {
		a = ActivityLogEntry.createMessage("Processing", SystemLog2.serverFormat(5, 4009, logServiceName),
			  SystemLog2.serverFormat(5, 
					  4006,
					  logServiceName, doc_id,
							snd_id, rec_id, stime));
		}
		
	      }
	      // One-shot statistics count only "sync" and "async" runs. Reliable jobs are not counted
	      // here, nor a run that returned $error, which is counted as failed above.
	      if (e_msg == null && ("sync".equals(invokeType) || "async".equals(invokeType))) {
			DocStatistics.updateOneShotStats(doc, true);
		  }
	      if(doc != null){
	      	// The final status is set only for async runs not already moved to an error status by
	      	// the "$error" branch above.
	      	if("async".equals(invokeType)){
	      		if(!doc.getSystemStatus().equals("DONE W/ ERRORS") &&
	      				!doc.getSystemStatus().equals("RESUBMITTED W/ ERROR") &&
	      				!doc.getSystemStatus().equals("REPROCESSED W/ ERROR")){
	      			try{
						String docInternalID=doc.getInternalId();
						String routingType=doc.getRoutingType();
						// routing type is set for resubmission and reprocessing;
						// use an empty string when it is not set
						routingType = routingType != null ? routingType : "";
	
						if (ServerManager.isCloudMode()) {
							// && binds tighter than ||, so this fails the document when it has
							// valid errors, or when the entry is an error (type 0) from a cloud
							// container run.
							if (Utils.hasValidDocErrors(doc)
									|| a.getEntryType() == 0 && isWmioCloudContainer(svc_nm)) {
								Utils.setDocStatusToFailure(docInternalID, routingType);
							} else {
								Utils.setDocStatusToSuccess(docInternalID, routingType);
							}
						} else {
							Utils.setDocStatusToSuccess(docInternalID, routingType);
						}
					}
					catch(Exception e){
						// The wrapper names the document but keeps the original stack trace for
						// the log.
						Exception ex = new Exception("Error changing status of doc - "+ doc.getInternalId());
						ex.setStackTrace(e.getStackTrace());
						SystemLog2.logError(ex);
					}
	      		}
	      	}
	      }
	} catch(Throwable e) {
		if ("sync".equals(invokeType) || "async".equals(invokeType)) {
		    DocStatistics.updateOneShotStats(doc, false);
		}
	   	// A rethrown abort leaves a unset, so neither the entry nor the error status is recorded
	   	// for that run.
	   	if (throwif && e instanceof RoutingAbortedException) {
		   throw (RoutingAbortedException)e;
        } else {
			e_msg = e.toString();
			st = SystemLog2.getStackTrace(e);
                        SystemLog2.logWarning(5,
                                              4027,
                                              new String [] {doc_id, logServiceName, e_msg});
                        SystemLog2.logWarning(e);
			// Cloud mode shows an EXMLException's info string; all other cases show the exception
			// message.
			if (ServerManager.InstallMode.CLOUD.equals(ServerManager.getInstallationMode()) && e instanceof EXMLException) {
				st = ((EXMLException) e).getInfoString();
			} else {
				st = e.getMessage();
			}
			if (isIntegration(svc_nm)) {
				a = ActivityLogEntry.createError("Processing",
						SystemLog2.serverFormat(5, 4312) ,
						SystemLog2.serverFormat(5,
								4311, logServiceName, st));
				// For reliable runs the output is replaced by a synthetic failure so the job still
				// has a serviceOutput to read.
				svc_o = forReliableMode(svc_o, invokeType, e );
			} else if (isWmioIntegration(svc_nm)) {
				a = ActivityLogEntry.createError("Processing",
						SystemLog2.serverFormat(5, 4319) ,
						SystemLog2.serverFormat(5,
							4318, logServiceName, st));
				svc_o = forReliableMode(svc_o, invokeType, e );
			} else if (isWmioCloudContainer(svc_nm)) {
				a = ActivityLogEntry.createError("Processing",
					    SystemLog2.serverFormat(5, 4329) ,
					    SystemLog2.serverFormat(5,
						4328, logServiceName, st));
				svc_o = forReliableMode(svc_o, invokeType, e);
			} else {
			 a = ActivityLogEntry.createError(
					 "Processing",
					  SystemLog2.serverFormat(5, 4029, logServiceName ),
					  SystemLog2.serverFormat(5, 4028,
							  logServiceName, st));
			}
						
			// Same status mapping as the "$error" branch, but changed by internal id instead of by
			// document object.
			try {
				if(doc.getSystemStatus().equalsIgnoreCase("RESUBMITTED"))
					BizDocStore.changeStatus(doc.getInternalId(), "RESUBMITTED W/ ERROR", null);
				else if(doc.getSystemStatus().equalsIgnoreCase("REPROCESSING") ||
						doc.getSystemStatus().equalsIgnoreCase("REPROCESSED"))
					BizDocStore.changeStatus(doc.getInternalId(), "REPROCESSED W/ ERROR", null);
				else
					BizDocStore.changeStatus(doc.getInternalId(), "DONE W/ ERRORS", null);
			} catch (Exception ex) { }
	    } 
	}
	// Every path that reaches this point has assigned a, so each run records one entry against the
	// document, or against no document when doc is null.
	a.setRelatedDocId(doc_id);
	addError(doc, a);

	return svc_o;
    }
	
	/**
	 * For "reliable" runs only, replaces the output with serviceOutput holding status "fail", the
	 * cause's message (or the exception's own when there is no cause) and transportTime 0, the
	 * keys the success path reads; other types return svc_o unchanged, which is null after a
	 * throw.
	 */
	private static IData forReliableMode(IData svc_o, String invokeType, Throwable e) {
		if ("reliable".equals(invokeType)) {
			svc_o = IDataFactory.create();
			IData serviceOutput = IDataFactory.create();
			ValuesEmulator.put(serviceOutput, "status", "fail");
			ValuesEmulator.put(serviceOutput, "statusMessage", e.getCause()!=null ? e.getCause().getMessage() : e.getMessage());
			ValuesEmulatorUtil.putLong(serviceOutput, "transportTime", 0L);
			ValuesEmulator.put(svc_o, "serviceOutput", serviceOutput);
		}
		return svc_o;
	}
	
	/**
	 * Removes any lastError key from data in place and returns the same object; data must be
	 * non-null. E.g. an input holding lastError and bizdoc keeps only bizdoc.
	 */
	private static IData removeLastError(IData data) {
		IDataCursor idc = data.getCursor();
		if (idc.first("lastError")) {
			ValuesEmulator.remove(data, "lastError");
		}
		idc.destroy();
		return data;
	}
	
	/* 
     * Sets the response type and body.
     */
    public static boolean setResponse(String type, byte[] data) {

	HttpHeader rq_hdr = Service.getHttpRequestHeader(dummyVals);
	if (rq_hdr != null) {
		String ct = rq_hdr.getFieldValue("Content-type");
	    if ("application/x-wmidatabin".equals(ct)) {
		InvokeState st = InvokeState.getCurrentState();
		Values in = (st == null) ? new Values() : st.getInput();
		in.put("$responseType", type);
		in.put("$responseBytes", data);
		return true;
	    }
	}

	Service.setResponse(dummyVals, data);
	HttpHeader rp_hdr = Service.getHttpResponseHeader(dummyVals);
	if (rp_hdr != null) {
	    rp_hdr.setField("Content-type", type);
	    rp_hdr.setField("Content-length",
                     Integer.toString(data.length));
	}
	return true;
    }

    /**
     * Delivers the document by proto and returns the delivery id, or null when it is queued or
     * delivery fails. A null proto means the receiver's preferred protocol, and a receiver without
     * one falls back to polling. "Queue for delivery" enqueues on the rule's queue, "Queue for
     * polling" stores it for the receiver to collect, and any other value is passed as serviceName
     * to wm.tn.delivery:deliver. Exceptions are logged, recorded and answered with null, and the
     * delivery event is published on every path.
     */
    public static String send(BizDocEnvelope doc, String proto, IData pipe) {
	String doc_id, snd_id, rec_id, e_cls, e_msg;
	String del_id = null;
	boolean dbLog;

	doc_id = doc.getInternalId();
	snd_id = doc.getSenderId();
	rec_id = doc.getReceiverId();
	dbLog = doc.isPersisted();
	if (proto == null) {
	    // The rule did not have an explicit protocol specified for
	    // delivery. Use the preferred-protocol of the receiver.
	    SystemLog2.logInfo(5,
                                           4106,
                                           doc_id);
	    proto = "Preferred protocol";
	}

	try {
	    if (proto.equals("Preferred protocol")) {
		String r_id = doc.getReceiverId();
		ProfileSummary summ = ProfileStore.getProfileSummary(r_id);
		proto = summ.getPreferredProtocol();
		if (proto == null) {
		    proto = "Queue for polling";
		    String fmsg = SystemLog2.serverFormat(5,
						  4134,
						  doc_id);
		    // Entries for an unpersisted document are recorded without the document, so they go to
		    // the log only.
		    addError(dbLog ? doc : null,
			 ActivityLogEntry.createError("Delivery",
					SystemLog2.serverFormat(5,
								4107),
					fmsg));
		    SystemLog2.log(6, fmsg);
	        } else {
	            SystemLog2.log(6, 5,
					   4022,
					   new String [] {doc_id, proto});
	        }
	    }
	    SystemLog2.log(6, 5,
			   4110, new String [] {doc_id, proto});
	    if (proto.equals("Queue for delivery")) {
		    // This protocol needs the routing rule under "rule" in pipe to know the target queue.
		    RoutingRule rule = (RoutingRule)ValuesEmulator.get(pipe, "rule");
		    String qName = rule.getDeliveryQueue();
		    boolean error = false;

		    if ("Receiver's Queue".equals(qName)) {
			qName = QueueOperations.getPartnerQueue(doc.getReceiverId());
			// A receiver with no partner queue switches proto to polling, and the polling branch
			// below then handles the document.
			if (qName == null) {

			    String fmsg = SystemLog2.serverFormat(5,
							  4133,
							  doc_id);
			    proto = "Queue for polling";
			    addError(doc,
				 ActivityLogEntry.createError("Delivery",
				     SystemLog2.serverFormat(5,
									4132),
				     fmsg));
                            SystemLog2.log(6, fmsg);
                            error = true;
			    
			}
		    }
		    if (!error) {
			QueuingUtils.enqueueDocument(doc, qName);
		    }
	    }
	    if (proto.equals("Queue for polling")) {
		BizDocStore.queueForPolling(doc);
		SystemLog2.log(6, 5,
			       4019,
			       doc_id);
		if (dbLog) {
		    // Two entries are written, one related to each side, so both sender and receiver see
		    // the queued document.
		    SystemLog2.dbLog(2,
			 SystemLog2.serverFormat(5,
						 4064),
			 SystemLog2.serverFormat(5,
						 4063, snd_id),
			 doc_id, rec_id);
		    SystemLog2.dbLog(2,
			 SystemLog2.serverFormat(5,
						 4062),
			 SystemLog2.serverFormat(5,
						 4061, rec_id),
			 doc_id, snd_id);
		} else {
		    SystemLog2.logInfo(5,
                                           4020, doc_id);
		}
	    }

	    if (!proto.equals("Queue for delivery") &&
	        !proto.equals("Queue for polling")) {
		IData svc_in;
		IData svc_out;

		// A supplied pipe is used and changed in place: serviceName and bizdoc are written into
		// the caller's pipeline.
		svc_in = pipe == null ?
			 IDataFactory.create(2) :
			 pipe;
		ValuesEmulator.put(svc_in, "serviceName", proto);
		// Save the bizdoc in the pipeline
		ValuesEmulator.put(svc_in, "bizdoc", doc);


		svc_out = Service.doInvoke("wm.tn.delivery",
					   "deliver",
					   svc_in);
		del_id = ValuesEmulator.getString(svc_out, "deliveryId");
		SystemLog2.log(6, 5,
	                       4049,
                               new String [] {doc_id, del_id});
		if (dbLog) {
			String protocolName = null;
			/*
			 * In cloud mode, if the receiver's preferred protocol type is a channel,
			 * the destination protocol is a channel ID; log the channel name instead.
			 */
			if (ServerManager.InstallMode.CLOUD.equals(ServerManager.getInstallationMode())) {
				if (doc != null) {
					ProfileSummary summ = ProfileStore.getProfileSummary(doc.getReceiverId());
					String registeredServiceName = summ.getPreferredProtocolType();
					if (FLD_PREFPROTTYPE_CHANNEL.equals(registeredServiceName)) {
						protocolName = CloudUtils.getChannelNameFromID(proto);
					}
				}
			}
			
			// Outside cloud mode, or for non-channel protocols, the protocol value itself is
			// logged.
			if (Strings.isEmpty(protocolName)) {
				protocolName = proto;
			}
		    SystemLog2.dbLog(2,
			 SystemLog2.serverFormat(5,
						 4048,
						 protocolName),
			 SystemLog2.serverFormat(5,
						 4047, snd_id, protocolName, del_id),
			 doc_id, rec_id);
		    SystemLog2.dbLog(2,
			 SystemLog2.serverFormat(5,
						 4046,
						 protocolName),
			 SystemLog2.serverFormat(5,
						 4045, rec_id, protocolName, del_id),
			 doc_id, snd_id);
		}
	    }
	} catch(Exception e) {
	    e_cls = e.getClass().getName();
	    e_msg = e.toString();
	    SystemLog2.logWarning(5,
				  4099,
				  new String [] {doc_id, proto, e_msg});
            SystemLog2.log(7, e);

	    // As on success, a persisted document gets one entry related to each partner.
	    if (dbLog) {
		SystemLog2.dbLog(1,
		     SystemLog2.serverFormat(5,
					     4034, e_cls, proto),
		     SystemLog2.serverFormat(5,
					     4097, proto, rec_id, e_msg),
		     doc_id, snd_id);
		SystemLog2.dbLog(1,
		     SystemLog2.serverFormat(5,
					     4034, e_cls, proto),
		     SystemLog2.serverFormat(5,
					     4098, proto, snd_id, e_msg),
		     doc_id, rec_id);
	    }
	    		    
	    addError(dbLog ? doc : null,
		 ActivityLogEntry.createError("Processing",
		     SystemLog2.serverFormat(5,
						     4041),
		     SystemLog2.serverFormat(5,
			 4040, proto, e_msg)));
	    del_id = null;
	}
	finally{
		if(EdaUtils.isDeliveryTasksEventsPublishable()){
			AbstractEventFactory instance = AbstractEventFactory
					.createFactory(EventTypes.SendDocumentEventType);
			EDAClientInterface.publish(
					instance, doc.getInternalId(), proto);
		}
	}        
					    
	return del_id;
    }
	
/**
 * Loads the document by id and, when its type is monitored, stores a list of attribute maps on it
 * and turns monitoring on. If the type's attribute-list option is off, or no list attribute has
 * values, one map is built; otherwise one map per list index up to the longest list. Any exception
 * is swallowed and env is returned as far as it got, which is null when loading failed.
 */
public static BizDocEnvelope mapMonitoredAttributes(String docID) {
	BizDocEnvelope env = null;
	try {
		env = BizDocStore.getDocument(docID, false, null, null);
		BizDocType bizdoc = env.getDocType();
		if (bizdoc.isMonitored()) {
			boolean bamAttrListAction = bizdoc.isAttributeListEventOption();
			IData monitAttrIData = bizdoc.getBAMMonitoringAttributes(); //monitoring attributes
			int noOfEventsToCreate = 0;
			if (bamAttrListAction) {
				noOfEventsToCreate = getNumberOfEventsCreated(
					monitAttrIData, env);
			}
			Vector<HashMap<String, String>> attrMapVec = new Vector<HashMap<String, String>>();
			HashMap<String, String> attrMap = null;
			if (noOfEventsToCreate == 0) {
				attrMap = createAttributeMapForBAMEvents(env,
						monitAttrIData, bamAttrListAction, 0);
				attrMapVec.add(attrMap);
			} else {
				for (int i = 0; i < noOfEventsToCreate; i++) {
					attrMap = createAttributeMapForBAMEvents(env,
							monitAttrIData, bamAttrListAction, i);
					attrMapVec.add(attrMap);
				}
			}
			env.setMonitoring(true);
			env.setMonitoringDataItems(attrMapVec);
			SystemLog2.log(6, 1,
				       2098,
				       new String[] { env.getDocType().getBAMEventMap(),
					       env.getSenderId() });
		}
	} catch (Exception e) {
	}
	return env;
}

/**
 * Returns the length of the longest list among the monitored attributes: list-type document
 * attributes and the sender's or receiver's profile groups; fixed attributes count 0. E.g. a
 * three-value string list and a sender in two groups give 3. Any exception returns the maximum
 * found so far.
 */
private static int getNumberOfEventsCreated(IData monitAttrIData,
		BizDocEnvelope env) {
	int noOfEventsToCreate = 0;
	try {
		if (monitAttrIData != null) {
			IDataCursor cur = monitAttrIData.getCursor();
			boolean moreData = false;
			// hasMoreData is checked before each next so an empty attribute set never moves the
			// cursor.
			if (cur.hasMoreData()) {
				moreData = true;
			}
			while (moreData) {
				cur.next();
				String attrID = cur.getKey();
				if (attrID.equalsIgnoreCase("Sender")
						|| attrID.equalsIgnoreCase("Receiver")
						|| attrID.equalsIgnoreCase("GroupID")
						|| attrID.equalsIgnoreCase("ConversationID")
						|| attrID.equalsIgnoreCase("DocumentID")
						|| attrID.equalsIgnoreCase("InternalID")
						|| attrID.equalsIgnoreCase("Total Count")
						|| attrID.equalsIgnoreCase("Submission Method")
						|| attrID.equalsIgnoreCase("Resubmit Count")
						|| attrID.equalsIgnoreCase("Reprocess Count")) {
					// no Action. Since no number is associated with these
					// attributes, they cannot create event list
				} else {
					// Group count is used for profile group attributes; a missing profile or group
					// vector adds nothing.
					if (attrID.equalsIgnoreCase("Sender Profile Group")) {
						Profile senderProfile = ProfileStore.getProfile(env
								.getSenderId());
						if (senderProfile != null) {
							Vector<String> grps = senderProfile
									.getProfileGroupVector();
							if (grps != null
									&& grps.size() > noOfEventsToCreate)
								noOfEventsToCreate = grps.size();
						}
					} else if (attrID
							.equalsIgnoreCase("Receiver Profile Group")) {
						Profile receiverProfile = ProfileStore
								.getProfile(env.getReceiverId());
						if (receiverProfile != null) {
							Vector<String> grps = receiverProfile
									.getProfileGroupVector();
							if (grps != null
									&& grps.size() > noOfEventsToCreate)
								noOfEventsToCreate = grps.size();
						}
					} else {
						// Attributes are looked up by id to get the name they are stored under in
						// the document; scalar attributes add nothing.
						BizDocAttribute bda = BizDocAttributeStore
								.get(attrID,
										true);
						if (bda != null) {
							String attrName = bda.getName();
							IData idata = env.getAttributes();
							if (bda.isNumberList()) { // Numeric List
								IDataCursor iDataCur = null;
								if (idata != null) {
									iDataCur = idata.getCursor();
								}
								Double[] s = null;
								if (iDataCur != null && iDataCur.first(attrName)) {
									s = (Double[]) iDataCur.getValue();
								}
								if (s != null
										&& s.length > noOfEventsToCreate)
									noOfEventsToCreate = s.length;
								if (iDataCur != null) {
									iDataCur.destroy();
								}
							} else if (bda.isDateList()) { // Date list
															// attribute
								IDataCursor iDataCur = null;
								if (idata != null) {
									iDataCur = idata.getCursor();
								}
								Object[] o = null;
								if (iDataCur != null && iDataCur.first(attrName)) {
									o = (Object[]) iDataCur.getValue();
								}
								if (o != null
										&& o.length > noOfEventsToCreate)
									noOfEventsToCreate = o.length;
								if (iDataCur != null) {
									iDataCur.destroy();
								}
							} else if (bda.isStringList()) { // String List
								IDataCursor iDataCur = null;
								if (idata != null) {
									iDataCur = idata.getCursor();
								}
								String[] str = null;
								if (iDataCur != null && iDataCur.first(attrName)) {
									str = (String[]) iDataCur.getValue();
								}
								if (str != null
										&& str.length > noOfEventsToCreate)
									noOfEventsToCreate = str.length;
								if (iDataCur != null) {
									iDataCur.destroy();
								}
							}
						}
					}
				}
				if (cur.hasMoreData()) {
					moreData = true;
				} else
					moreData = false;
			}
		}
		return noOfEventsToCreate;
	} catch (Exception e) {
		return noOfEventsToCreate;
	}

}

/**
 * Builds one string map for a monitoring event. Each monitored entry is an IData with
 * OriginalAttributeName and an optional Integer listCount (default 1). With eventMapList only the
 * value at location goes in, under the plain name; otherwise up to listCount values go in under
 * name plus index. E.g. list ["a","b","c"], listCount 2 gives name0=a, name1=b, while location 1
 * in list mode gives name=b. Any uncaught exception is logged and null is returned, which the
 * caller adds to its list as is.
 */
private static HashMap<String, String> createAttributeMapForBAMEvents(
		BizDocEnvelope env, IData monitAttrIData, boolean eventMapList,
		int location) {
	HashMap<String, String> attrMap = new HashMap<String, String>();
	IDataCursor idr = monitAttrIData.getCursor();
	try {
		boolean moreData = false;
		if (idr.hasMoreData()) {
			moreData = true;
		}
		while (moreData) {
			 idr.next();
			 String attrID = idr.getKey();
			 IData value = (IData) idr.getValue();
			 IDataCursor cursor = value.getCursor();
			 String orgAttrName = null;
			 String attrName = null;
			 int listCount = 1;
			 if (cursor.first("OriginalAttributeName")) {
				 orgAttrName = (String) cursor.getValue();
			 }
			 if (cursor.first("listCount")) {
				 Object obj = cursor.getValue();
				 if (obj != null) {
					 // A listCount that is not an Integer falls back to 1.
					 try {
						 listCount = ((Integer) obj).intValue();
					 } catch (Exception e) {
						 listCount =  1;
					 }
				 } else
					 listCount = 1;
			 }
			 cursor.destroy();

			 Profile senderProfile = null;
			 Profile receiverProfile = null;
			 // Sender and Receiver are stored as display names and left out when the profile or
			 // its name is missing.
			 if (attrID.equals("Sender")) { // Sender Display Name Property
				 try {
					 senderProfile = ProfileStore.getProfile(env
							 .getSenderId());
				 } catch (Exception e) {
				 }
				 if (senderProfile != null
							&& senderProfile.getDisplayName() != null) {
						attrMap.put("Sender", senderProfile
								.getDisplayName());
					}
			} else if (attrID.equals("Receiver")) { // Receiver
																	// Display
																	// Name
																	// Property
					try {
						receiverProfile = ProfileStore.getProfile(env
								.getReceiverId());
					} catch (Exception e) {
					}
					if (receiverProfile != null
						&& receiverProfile.getDisplayName() != null) {
						attrMap.put("Receiver", receiverProfile
								.getDisplayName());
					}
				} else if (attrID.equals("Sender Profile Group")) {// Sender Profile Group
				try {
					senderProfile = ProfileStore.getProfile(env.getSenderId());
					if (senderProfile != null) {
						Vector<String> grps = senderProfile.getProfileGroupVector();
						int groupCount = grps.size();
						// In list mode the raw group id is stored; in indexed mode each id is
						// turned into a group name through LookupStore and left out if no name is
						// found.
						if (eventMapList) {
							if (location + 1 <= groupCount) {
								String grpID = grps.get(location);
								attrMap.put("Sender Profile Group", grpID);
							}
						} else {
							if (listCount <= groupCount) {
								for (int k = 0; k < listCount; k++) {
									if (grps.get(k) != null) {
										String grpID = grps.get(k);
										if (grpID != null) {
											String grpName = LookupStore.getProfileGroupName(grpID);
											if (grpName != null)
												attrMap.put("Sender Profile Group" + Integer.toString(k), grpName);
										}
									}
								}
							} else {
								for (int k = 0; k < groupCount; k++) {
									if (grps.get(k) != null) {
										String grpID = grps.get(k);
										if (grpID != null) {
											String grpName = LookupStore.getProfileGroupName(grpID);
											if (grpName != null)
												attrMap.put("Sender Profile Group" + Integer.toString(k), grpName);
										}
									}
								}
								for (int k = groupCount; k < listCount; k++) {
									if (grps.get(k) != null) {
										String grpID = grps.get(k);
										if (grpID != null) {
											String grpName = LookupStore.getProfileGroupName(grpID);
											if (grpName != null)
												attrMap.put("Sender Profile Group" + Integer.toString(k), grpName);
										}
									}
								}
							}
						}
					}
				} catch (Exception e) {
				}
			} else if (attrID.equals("Receiver Profile Group")) {
				// Any failure while reading the receiver's groups is swallowed, leaving these keys
				// out of the map.
				try {
					receiverProfile = ProfileStore.getProfile(env.getReceiverId());
					Vector<String> grps = receiverProfile.getProfileGroupVector();
					int groupCount = grps.size();
					if (eventMapList) {
						if (location + 1 <= groupCount) {
							String grpID = grps.get(location);
							attrMap.put("Receiver Profile Group", grpID);
						}
					} else {
						if (listCount <= groupCount) {
							for (int k = 0; k < listCount; k++) {
								if (grps.get(k) != null) {
									String grpID = grps.get(k);
									if (grpID != null) {
										String grpName = LookupStore.getProfileGroupName(grpID);
										if (grpName != null)
											attrMap.put("Receiver Profile Group" + Integer.toString(k), grpName);
									}
								}
							}
						} else {
							for (int k = 0; k < groupCount; k++) {
								if (grps.get(k) != null) {
									String grpID = grps.get(k);
									if (grpID != null) {
										String grpName = LookupStore.getProfileGroupName(grpID);
										if (grpName != null)
											attrMap.put("Receiver Profile Group" + Integer.toString(k), grpName);
									}
								}
							}
							for (int k = groupCount; k < listCount; k++) {
								if (grps.get(k) != null) {
									String grpID = grps.get(k);
									if (grpID != null) {
										String grpName = LookupStore.getProfileGroupName(grpID);
										if (grpName != null)
											attrMap.put("Receiver Profile Group" + Integer.toString(k), grpName);
									}
								}
							}
						}
					}
				} catch (Exception e) {
				}
			} else if (attrID.equals("GroupID")) {
				//Group ID Property
				if (env.getGroupId() != null)
					attrMap.put("GroupID", env.getGroupId());
			} else if (attrID.equals("ConversationID")) {
				// Conversation ID
				if (env.getConversationId() != null)
					attrMap.put("ConversationID", env
							.getConversationId());
			} else if (attrID.equals("DocumentID")) {
				// Document ID
				if (env.getDocumentId() != null)
					attrMap.put("DocumentID", env
							.getDocumentId());
			} else if (attrID.equals("Total Count")) {
				// Total Count
				attrMap.put("Total Count", "1");

			} else if (attrID.equals("Submission Method")) {
				// Submission Method
				if (env.getSystemStatus().equalsIgnoreCase(
						"RESUBMITTING")
						|| env.getSystemStatus().equalsIgnoreCase(
								"RESUBMITTED AND ABORTED")
						|| env.getSystemStatus().equalsIgnoreCase(
								"RESUBMITTED W/ ERROR")
						|| env.getSystemStatus().equalsIgnoreCase(
								"RESUBMITTED")) {
					attrMap.put("Submission Method", "Re-submitted");
				} else if (env.getSystemStatus().equalsIgnoreCase(
						"REPROCESSING")
						|| env.getSystemStatus().equalsIgnoreCase(
								"REPROCESSED AND ABORTED")
						|| env.getSystemStatus().equalsIgnoreCase(
								"REPROCESSED W/ ERROR")
						|| env.getSystemStatus().equalsIgnoreCase(
								"REPROCESSED")) {
					attrMap.put("Submission Method", "Re-processed");
				} else {
					attrMap.put("Submission Method", "Original");
				}

			} else if (attrID.equals("Resubmit Count")) {
				// Resubmit Count
				if (env.getSystemStatus().equalsIgnoreCase(
						"RESUBMITTING")
						|| env.getSystemStatus().equalsIgnoreCase(
								"RESUBMITTED AND ABORTED")
						|| env.getSystemStatus().equalsIgnoreCase(
								"RESUBMITTED W/ ERROR")
						|| env.getSystemStatus().equalsIgnoreCase(
								"RESUBMITTED")) {
					// Counts are reported as "1" per event only while the document carries a
					// resubmit or reprocess status.
					attrMap.put("Resubmit Count", "1");
				}
			} else if (attrID.equals("Reprocess Count")) {
				// Reprocess Count
				if (env.getSystemStatus().equalsIgnoreCase(
						"REPROCESSING")
						|| env.getSystemStatus().equalsIgnoreCase(
								"REPROCESSED AND ABORTED")
						|| env.getSystemStatus().equalsIgnoreCase(
								"REPROCESSED W/ ERROR")
						|| env.getSystemStatus().equalsIgnoreCase(
								"REPROCESSED")) {
					attrMap.put("Reprocess Count", "1");
				}
			} else {
				// Remaining ids are document attributes: list types follow the location or
				// listCount rule above, scalar types are copied as stored strings under the
				// original attribute name.
				BizDocAttribute bda = BizDocAttributeStore.get(attrID,
						true);
				if (bda != null) {
					attrName = bda.getName();
					IData idata = env.getAttributes();
					if (bda.isNumberList()) { // Numeric List
						if (idata != null) {
							IDataCursor cur = idata.getCursor();
							Double[] dbl = null;
							if (cur.first(attrName)) {
								dbl = (Double[]) cur.getValue();
							}
							if (dbl != null) {
								int count = dbl.length;
								if (eventMapList) {
									if (location + 1 <= count) {
										attrMap.put(orgAttrName,
												Double.toString(dbl[location]));
									}
								} else {
									if (listCount <= count) {
										for (int k = 0; k < listCount; k++) {
											if (dbl[k] != null)
												attrMap.put(orgAttrName + Integer.toString(k),Double.toString(dbl[k]));
										}
									} else {
										for (int k = 0; k < count; k++) {
											if (dbl[k] != null)
												attrMap.put(orgAttrName + Integer.toString(k),Double.toString(dbl[k]));
										}
									}
								}
							}
							cur.destroy();
						}
					} else if (bda.isDateList()) { // Date List Attribute
						if (idata != null) {
							IDataCursor cur = idata.getCursor();
							Object[] date = null;
							if (cur.first(attrName)) {
								date = (Object[]) cur.getValue();
							}
							if (date != null) {
								int count = date.length;
								if (eventMapList) {
									if (location + 1 <= count) {
										// Date list values are turned to text with toString.
										attrMap.put(orgAttrName,date[location].toString());
									}
								} else {
									if (listCount <= count) {
										for (int k = 0; k < listCount; k++) {
											if (date[k] != null)
												attrMap.put(orgAttrName + Integer.toString(k),date[k].toString());
										}
									} else {
										for (int k = 0; k < count; k++) {
											if (date[k] != null)
												attrMap.put(orgAttrName + Integer.toString(k),date[k].toString());
										}
									}
								}
							}
							cur.destroy();
						}
					} else if (bda.isStringList()) { // String List
														// Attribute
						if (idata != null) {
							IDataCursor cur = idata.getCursor();
							String[] str = null;
							if (cur.first(attrName)) {
								str = (String[]) cur.getValue();
							}
							if (str != null) {
								int count = str.length;
								if (eventMapList) {
									if (location + 1 <= count) {
										attrMap.put(orgAttrName,str[location]);
									}
								} else {
									if (listCount <= count) {
										for (int k = 0; k < listCount; k++) {
											if (str[k] != null)
												attrMap.put(orgAttrName + Integer.toString(k),str[k]);
										}
									} else {
										for (int k = 0; k < count; k++) {
											if (str[k] != null)
												attrMap.put(orgAttrName + Integer.toString(k),str[k]);
										}
									}
								}
							}
							cur.destroy();
						}
					} else if (bda.isNumeric()) { // Numeric Attribute
						if (idata != null) {
							IDataCursor cur = idata.getCursor();
							String dblStr = null;
							if (cur.first(attrName)) {
								dblStr = (String) cur.getValue();
							}
							if (dblStr != null) {
								attrMap.put(orgAttrName, dblStr);
							}
							cur.destroy();
						}
					} else if (bda.isDate()) { // Date Attribute
						if (idata != null) {
							IDataCursor cur = idata.getCursor();
							String date = null;
							if (cur.first(attrName)) {
								date = (String) cur.getValue();
							}
							if (date != null) {
								attrMap.put(orgAttrName, date);
							}
							cur.destroy();
						}
					} else if (bda.isString()) { // String Attribute
						if (idata != null) {
							IDataCursor cur = idata.getCursor();
							String str = null;
							if (cur.first(attrName)) {
								str = (String) cur.getValue();
							}
							if (str != null) {
								attrMap.put(orgAttrName, str);
							}
							cur.destroy();
						}
					}
				}
			}

			if (idr.hasMoreData()) {
				moreData = true;
			} else
				moreData = false;
		}
		return attrMap;
	} catch (Exception e) {
		SystemLog2.log(8, e);
		return null;
	}

}
    
/**
 * Writes an event's type, time and each attribute key and value to the log between a start and an
 * end line; a null event logs its own line instead. Attribute values are cast to String, so
 * non-string values throw ClassCastException.
 */
public static void writeEventDetails(Event evt)
{
	SystemLog2.log(8, 5, 1111);
	if (evt != null) {
		SystemLog2.log(8, 5,
				1112, new String[]{evt.getEventType()});
		SystemLog2.log(8, 5,
				1113, new String[] {new Date(evt.getTime()).toString()});
		Map attrMap = evt.getAttributes();
		Set keySet = attrMap.keySet();
		Iterator itr = keySet.iterator();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			String value = (String) attrMap.get(key);
			SystemLog2.log(8, 5,
					1114, new String[]{key,value});
		}
	} else
		SystemLog2.log(8, 5, 1115);
	SystemLog2.log(8, 5, 1116);
}
    

	/**
	 * True only in cloud mode and only for the exact service name wm.tn.transport:integration;
	 * invoke and invokeWrapper use it to pick the job class and the log text.
	 */
	public static boolean isIntegration(String serviceName) {
		if (StringUtils.isNotBlank(serviceName) && "wm.tn.transport:integration".equals(serviceName)
				&& ServerManager.InstallMode.CLOUD.equals(ServerManager.getInstallationMode())) {
			return true;
		}
		return false;
	}
	
	/**
	 * True only in cloud mode for the exact name wm.tn.cloud.execute:invokeWmioIntegration.
	 */
	public static boolean isWmioIntegration(String serviceName) {
	    if (StringUtils.isNotBlank(serviceName) && "wm.tn.cloud.execute:invokeWmioIntegration".equals(serviceName)
	                             && ServerManager.InstallMode.CLOUD.equals(ServerManager.getInstallationMode())) {
	                    return true;
	           }
	    return false;
	}
	
	/**
	 * True only in cloud mode for the exact name wm.tn.cloud.execute:invokeWmioCloudContainer;
	 * such runs also check the output status for "fail".
	 */
	public static boolean isWmioCloudContainer(String serviceName) {
	    if (StringUtils.isNotBlank(serviceName) && "wm.tn.cloud.execute:invokeWmioCloudContainer".equals(serviceName)
                                     && ServerManager.InstallMode.CLOUD.equals(ServerManager.getInstallationMode())) {
                            return true;
     }
    return false;
	}

}
