package com.wm.app.tn.delivery;

import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.manage.ServerManager;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileSummary;
import com.wm.app.tn.route.PreRoutingFlags;
import com.wm.app.tn.route.RoutingActions;
import com.wm.app.tn.route.WmioCloudContainerDetails;
import com.wm.app.tn.util.IDataCodingUtil;
import com.wm.app.tn.util.TNBuild;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

import java.io.IOException;
import java.util.Stack;

/**
 * Guaranteed job that routes BizDocs.
 *
 */
public class RoutingJob extends GuaranteedJob
{
	static private final String VERSION_NO = TNBuild.getVersion();
	/**
	 * Returned by getClassification() until setClassification() replaces it.
	 */
	private String classification = "Service execution"  ;   //$NON-NLS-1$
	

	public void setClassification(String classifier) {
		classification = classifier;
	}

	/**
	 * Factory returning a job with no fields set.
	 */
	public static IData create() {
		return new RoutingJob();
	}

	public static Object[][] RoutingJobSchema() {
		return (null);
	}

	public RoutingJob(){
	}

	protected RoutingJob(Object[][] subSchema) {
		super(subSchema);
	}

	/**
	 * Create a <code>RoutingJob</code> with the specified parameters.
	 *
	 * @param jobId	The ID of this job
	 * @param serverId	 The ID of the server that will execute this job.
	 * @param service	The service to execute as part of this job.
	 * @param inputs	The IData inputs to service.
	 * @param ttw	The minimum time to wait before executing the job
	 * @param retryLimit The retry limit of the job
	 * @param retryFactor	Only applies to failed jobs.
	 *
	 */
	public RoutingJob(String jobId, String serverId,
					  DeliveryService service, IData inputs,
					  long ttw, int retryLimit, int retryFactor){

		// setInputData below is final and already copies any "bizdoc" input into the envelope
		// field.
		this();
		setJobId(jobId);
		setServerId(serverId);
		setService(service);
		setInputData(inputs);
		setTTW( ttw );
		setRetryLimit( retryLimit );
		setRetryFactor( retryFactor );

		// if bizdoc has been supplied as part of
		// the inputs, make this extraction now
		BizDocEnvelope bd = (BizDocEnvelope) ValuesEmulator.get(inputs, "bizdoc");
		if ( bd != null ){
			super.setBizDocEnvelope(bd);
		}
	}

	/**
	 * Classification used for activity logging.
	 */
	@Override
	public String getClassification()
	{
		return classification;
	}

	/**
	 * Insert a entry into the activity log
	 */
	public void addActivityEntry(int type, String brief, String full, String b2bUser)
	{
		// Every entry built here uses the fixed category "Processing".
		ActivityLogEntry entry = new ActivityLogEntry(type, "Processing",
                                                          brief, full);
		BizDocEnvelope bd = getBizDocEnvelope();

		if (bd != null)
		{
			boolean persistOption = true;
			// An empty persist option on the document means the setting comes from its doc type's
			// pre-routing flags instead.
			if ("".equals(bd.getPersistOption())){
				persistOption = PreRoutingFlags.isPersistActLog(bd.getDocType().getPreRoutingFlags().getPersistOption());
			} else {
				persistOption = PreRoutingFlags.isPersistActLog(bd.getPersistOption());
			}
			// Type 0 entries are written to the log even when the persist option says not to.
			if (persistOption || 0 == type)
			{
				// The document ID and user are attached only once the document is persisted. The
				// receiver is attached in every case.
				if (bd.isPersisted())
				{
					// relate the entry to the doc before it is logged below
					entry.setRelatedDocId(bd.getInternalId());
					entry.setB2BUser(b2bUser);

				}
				entry.setRelatedPartnerId(bd.getReceiverId());
				SystemLog2.dbLog(entry);
			}

			// always save errors to the error set
			if ( 0 == type ){
				// Type 0 entries are also added to the document's error set, whether or not they
				// were logged.
				bd.getErrorSet().addError(entry);
			}
		}
		else
		{
			// always log non-bizdoc activity log entries
			SystemLog2.dbLog(entry);
		}
	}

	/**
	 * Marked final so the constructor's call cannot be overridden, and the "bizdoc" extraction
	 * always runs.
	 */
	@Override
	public final void setInputData(IData inputData)
	{
		super.setInputData(inputData);
		BizDocEnvelope bd = (BizDocEnvelope) ValuesEmulator.get(inputData, "bizdoc");
		if (bd != null)
		{
			super.setBizDocEnvelope(bd);
		}
	}

	/**
	 * Returns data to be entered into a database job store.
	 *@return Data to be entered into the database.
	 */
	@Override
	public IData getDBIData()
	{
		// "javaclass" records the concrete class name, so subclasses are recorded under their own
		// name.
		IData dbData = IDataFactory.create();
		ValuesEmulator.put(dbData, "javaclass", this.getClass().getName());
		ValuesEmulator.put(dbData, "invokeAsUser", getInvokeAsUser());
		IData inputData = getInputData();
		IData serviceInput = (IData) ValuesEmulator.get(inputData, "serviceInput");
		IData rule = (IData) ValuesEmulator.get(serviceInput, "rule");
		IData svcInputClone = null;

		if ( rule != null )
		{
			IData svcInput = (IData) ValuesEmulator.get(rule, "ServiceInput");
			if ( svcInput != null )
			{
				try
				{
					// The encode/decode round trip gives a separate copy, so the removals below do
					// not change the live rule input.
					byte b[] = IDataCodingUtil.binEncode( svcInput );
					svcInputClone = IDataCodingUtil.binDecode( b );
					// bizdoc, sender and receiver are not persisted with the custom input
					ValuesEmulator.remove(svcInputClone, "bizdoc");
					ValuesEmulator.remove(svcInputClone, "sender");
					ValuesEmulator.remove(svcInputClone, "receiver");

					ValuesEmulator.put(dbData, "svcCustomInput", svcInputClone);
				}
				catch ( IOException e )
				{
					// On failure the custom input is left out, and the rest of the record is still
					// built.
					SystemLog2.logError( e );
				}
			}
		}

		ProfileSummary sender;
		// Sender and receiver are stored only as profile IDs, and only when they are
		// ProfileSummary objects. setDBIData looks the summaries up again from these IDs.
		Object partner = ValuesEmulator.get(serviceInput, "sender");
		if (partner instanceof ProfileSummary) 
		{
			sender = (ProfileSummary) partner;
		}
		else
		{
			sender = null;
		}
		ProfileSummary receiver;
		partner = ValuesEmulator.get(serviceInput, "receiver");
		if (partner instanceof ProfileSummary) 
		{
			receiver = (ProfileSummary) partner;
		}
		else
		{
			receiver = null;
		}

		
		String tnService = ValuesEmulator.getString(inputData, "TNservice");
		// At most one details key is stored, chosen by TNservice. setDBIData restores these keys
		// only in cloud mode.
		if(RoutingActions.isIntegration(tnService))
		{
			ValuesEmulator.put(dbData, "integrationDetails", ValuesEmulator.get(serviceInput, "integrationDetails"));
		}
		else if (RoutingActions.isWmioIntegration(tnService))
		{
			ValuesEmulator.put(dbData, "wmioIntegrationDetails", ValuesEmulator.get(serviceInput, "wmioIntegrationDetails"));
		}
		else if (RoutingActions.isWmioCloudContainer(tnService))
		{
			ValuesEmulator.put(dbData, "wmioCloudContainerDetails", ValuesEmulator.get(serviceInput, "wmioCloudContainerDetails"));
		}
		ValuesEmulator.put(dbData, "TNservice", tnService);
		if(sender != null)
		{
			ValuesEmulator.put(dbData, "senderId", sender.getProfileID());
		}
		if(receiver != null)
		{
			ValuesEmulator.put(dbData, "receiverId", receiver.getProfileID());
		}
		ValuesEmulator.put(dbData, "throwIfAborted", ValuesEmulator.get(inputData, "throwIfAborted"));
		ValuesEmulator.put(dbData, "invokeType", ValuesEmulator.get(inputData, "invokeType"));

		// Stack extends Vector, so elementAt(0) is the bottom of the stack. A stack [a, b] is
		// stored as {"0": a, "1": b}. An empty or missing stack stores no "routingStack" key.
		Stack routeStack  = (Stack) ValuesEmulator.get(inputData, "routingStack");
		IData rules = null;
		if(routeStack != null && !routeStack.empty()){
			rules = IDataFactory.create(routeStack.size());
			for (int i=0; i<routeStack.size(); i++)
			{
				// Each element must be a String[], otherwise the cast fails.
				String[] stackElement = (String[])routeStack.elementAt(i);
				ValuesEmulator.put(rules, Integer.toString(i), stackElement);
			}
			ValuesEmulator.put(dbData, "routingStack", rules);
		}

		return( dbData );
	}

	/**
	 * Initializes the state of this job from data
	 * produced by <code>getDBIData</code>.
	 */
	@Override
	public void setDBIData(IData data)
	{
		IData inputData = IDataFactory.create();
		// Only three entries are sized for here: sender, receiver and one details key.
		IData serviceInput = IDataFactory.create(3);
		String senderId = ValuesEmulator.getString(data, "senderId");
		String receiverId = ValuesEmulator.getString(data, "receiverId");
		setInvokeAsUser(ValuesEmulator.getString(data, "invokeAsUser"));

		try
		{
			// Make sure the profile store is initialized if it's not already.
			ProfileStore.getProfileStore();
			ValuesEmulator.put(serviceInput, "sender", ProfileStore.getProfileSummary(senderId));
			ValuesEmulator.put(serviceInput, "receiver", ProfileStore.getProfileSummary(receiverId));
			IData svcCustomInput = (IData) ValuesEmulator.get(data, "svcCustomInput");
			if ( svcCustomInput != null ){
				IDataUtil.merge(svcCustomInput, serviceInput);
			}
		}
		catch ( Exception e )
		{
			// A failed profile lookup or merge is logged, and restoration continues with whatever
			// serviceInput holds so far.
			SystemLog2.logError( e );
		}

		String service = ValuesEmulator.getString(data, "TNservice");
		// fall back to the "service" key when "TNservice" is absent
		if(service==null){
			service = ValuesEmulator.getString(data, "service");
		}
		// The restored job always runs the fixed wm.tn.route invokeWrapper service. The stored
		// TNservice value travels in the input data instead.
		DeliveryService ds = new DeliveryService("Async Route", "wm.tn.route", "invokeWrapper");
		setService(ds);

		// The order of the checks below decides which key wins if several are present:
		// integration, then wmio integration, then cloud container.
		if(ServerManager.isCloudMode())
		{
			Object integrationDetails = ValuesEmulator.get(data, "integrationDetails");
			Object wmioIntegrationDetails = ValuesEmulator.get(data, "wmioIntegrationDetails");
			Object wmioCloudContainerDetails = ValuesEmulator.get(data, "wmioCloudContainerDetails");

			if(integrationDetails!=null)
			{
				ValuesEmulator.put(serviceInput, "integrationDetails", integrationDetails);
			}
			else if (wmioIntegrationDetails!=null)
			{
				ValuesEmulator.put(serviceInput, "wmioIntegrationDetails", wmioIntegrationDetails);
			}
			else if (wmioCloudContainerDetails!=null)
			{
				ValuesEmulator.put(serviceInput, "wmioCloudContainerDetails", wmioCloudContainerDetails);
				WmioCloudContainerDetails details = (WmioCloudContainerDetails) wmioCloudContainerDetails;
				if(details != null && details.getServiceInput()!=null)
				{
					// The container's own service input is merged into serviceInput as well.
					IDataUtil.merge(details.getServiceInput(),serviceInput);
				}
			}
		}

		ValuesEmulator.put(inputData, "TNservice", service);
		ValuesEmulator.put(inputData, "throwIfAborted", ValuesEmulator.get(data, "throwIfAborted"));
		ValuesEmulator.put(inputData, "invokeType", ValuesEmulator.get(data, "invokeType"));
		ValuesEmulator.put(inputData, "serviceInput", serviceInput);

		IData rules =(IData) ValuesEmulator.get(data, "routingStack");
		Stack stack = null;
		// Keys must run contiguously from "0" to size-1. Pushing them in index order rebuilds the
		// original bottom-to-top order. With no stored key, "routingStack" is restored as null,
		// not as an empty stack.
		if(rules!=null){
			stack = new Stack<String[]>();
			for(int i=0; i<ValuesEmulator.size(rules);i++){
				String[] stackElement = ValuesEmulator.getStringArray(rules, Integer.toString(i));
				stack.push(stackElement);
			}
		}
		ValuesEmulator.put(inputData, "routingStack", stack);

		setInputData(inputData);
	}

	@Override
	public void addActivityEntry(int type, String brief, String full){
		// The three-argument form uses the invoke-as user as the B2B user.
		addActivityEntry(type,brief,full, getInvokeAsUser());

	}
}
