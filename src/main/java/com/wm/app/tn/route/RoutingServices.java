package com.wm.app.tn.route;

import com.zallador.app.tn.eda.AbstractEventFactory;
import com.zallador.app.tn.eda.EDAClientInterface;
import com.zallador.app.tn.eda.EdaUtils;
import com.zallador.app.tn.eda.EventTypes;
import com.wm.app.b2b.server.Service;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.db.Counter;
import com.wm.app.tn.db.RROperations;
import com.wm.app.tn.delivery.DeliveryException;
import com.wm.app.tn.delivery.DeliveryService;
import com.wm.app.tn.delivery.DeliveryUtils;
import com.wm.app.tn.delivery.JobMgr;
import com.wm.app.tn.delivery.RoutingJob;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.util.Utils;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

import java.sql.Timestamp;
import java.util.Stack;

/**
 * The routing services. wm.tn:submit and wm.tn.route:routeBizdoc route a document by the first
 * enabled processing rule that matches it; wm.tn.route:invokeWrapper runs a rule's service in the
 * background or as a reliable task; wm.tn.delivery:deliver hands a document to a registered
 * delivery service. The work is done by RoutingActions.
 */
public final class RoutingServices
{
	private RoutingServices()
	{
	}

	public static void register()
	{
		Service.register("wm.tn:submit", RoutingServices::route);
		Service.register("wm.tn.route:routeBizdoc", RoutingServices::route);
		Service.register("wm.tn.route:invokeWrapper", RoutingServices::invokeWrapper);
		Service.register("wm.tn.delivery:deliver", RoutingServices::deliver);
	}

	/**
	 * In: bizdoc. Out: rule, the rule that routed it (none when no rule matches: the document is
	 * then left as it is), what the rule's service put in the pipeline or the taskId of its
	 * reliable run, and the deliveryId of a delivery service. A document without an internal ID or
	 * a status gets them here. A RoutingAbortedException ends the routing with the document
	 * aborted; a rule matched again past tn.recursion.max throws IllegalStateException.
	 */
	private static IData route(IData pipe) throws Exception
	{
		BizDocEnvelope doc = (BizDocEnvelope) ValuesEmulator.get(pipe, "bizdoc");
		if (doc.getInternalId() == null)
			doc.setInternalId(Counter.next());
		if (doc.getSystemStatus() == null)
			doc.setSystemStatus("NEW");
		doc.setProcessStartTime(new Timestamp(System.currentTimeMillis()));

		RoutingRule rule = null;
		for (RoutingRule r : RoutingRuleStore.getList()) {
			if (!r.isDisabled() && matches(r.getSender(), doc.getSenderId())
					&& matches(r.getReceiver(), doc.getReceiverId())
					&& matches(r.getMessageType(), doc.getDocType().getId())) {
				rule = r;
				break;
			}
		}
		if (rule == null)
			return pipe;
		if (EdaUtils.isTransactionEventsPublishable())
			EDAClientInterface.publish(AbstractEventFactory.createFactory(EventTypes.RoutingRuleSelectedEventType),
					doc.getInternalId(), rule);

		RoutingActions.pushStack(rule, doc);
		try {
			runActions(rule, doc, pipe);
		} catch (RoutingAbortedException e) {
			// the document has been marked aborted
		} finally {
			RoutingActions.popStack();
		}
		return pipe;
	}

	/**
	 * A rule's sender, receiver or document type list matches any value when it is null or empty.
	 */
	private static boolean matches(String[] ids, String id)
	{
		return ids == null || ids.length == 0 || RROperations.containsValue(id, ids);
	}

	/**
	 * Checks and saves the document as its type says, then runs the rule's actions in order:
	 * service, delivery, user status, alert e-mail, response; last the system status (left to the
	 * background run of an async service).
	 */
	private static void runActions(RoutingRule rule, BizDocEnvelope doc, IData pipe) throws Exception
	{
		BizDocType type = doc.getDocType();
		if (type.getVerificationService() != null)
			RoutingActions.verify(doc, pipe);
		if (type.getValidationService() != null)
			RoutingActions.validate(doc, pipe);
		if (type.getSigningService() != null)
			RoutingActions.sign(doc, pipe);
		String persist = "".equals(doc.getPersistOption()) ? type.getPreRoutingFlags().getPersistOption()
				: doc.getPersistOption();
		if (PreRoutingFlags.isPersistContent(persist) || PreRoutingFlags.isPersistAttrib(persist)
				|| PreRoutingFlags.isPersistActLog(persist)) {
			String dupCheck = type.getPreRoutingFlags().getDupCheckSvc();
			RoutingActions.persist(doc, dupCheck == null ? null : "Custom", dupCheck, false);
		}

		RoutingActions.fillPipeline(pipe, rule, doc);
		String invokeType = rule.getServiceInvokeType() == null ? "sync" : rule.getServiceInvokeType();
		if (rule.getServiceName() != null) {
			try {
				IData out = RoutingActions.invoke(doc, rule.getServiceName(), pipe, invokeType);
				if (out != null && out != pipe)
					IDataUtil.merge(out, pipe);
			} catch (RoutingAbortedException e) {
				RoutingActions.setAborted(doc, e.getSystemStatus(), e.getUserStatus(), e.getSave());
				throw e;
			}
		}
		if (rule.getSendTo() != null)
			RoutingActions.send(doc, rule.getSendTo(), pipe);
		if (rule.getIntendedUserStatus() != null)
			BizDocStore.changeStatus(doc, null, rule.getIntendedUserStatus());
		if (rule.getAlertPartner() != null)
			RoutingActions.alert(doc, rule.getAlertPartner(), rule.getAlertContactType(),
					RoutingActions.replaceVariables(rule.getAlertSubject(), pipe),
					RoutingActions.replaceVariables(rule.getAlertMessage(), pipe));
		String[] response = rule.getResponseMessage();
		if (response != null && response.length == 2 && response[0] != null && response[1] != null)
			RoutingActions.setResponse(response[0], RoutingActions.report(response[1], pipe, false));

		if (rule.getServiceName() == null || !"async".equalsIgnoreCase(invokeType)) {
			if (Utils.hasValidDocErrors(doc))
				Utils.setDocStatusToFailure(doc);
			else
				Utils.setDocStatusToSuccess(doc);
		}
	}

	/**
	 * In: TNservice, serviceInput, bizdoc, invokeType, throwIfAborted ("true" or "false") and
	 * routingStack, the rules the document went through. Out: the service's output.
	 */
	private static IData invokeWrapper(IData pipe) throws Exception
	{
		RoutingActions.setStack((Stack) ValuesEmulator.get(pipe, "routingStack"));
		try {
			return RoutingActions.invokeWrapper((BizDocEnvelope) ValuesEmulator.get(pipe, "bizdoc"),
					ValuesEmulator.getString(pipe, "TNservice"), (IData) ValuesEmulator.get(pipe, "serviceInput"),
					ValuesEmulator.getString(pipe, "invokeType"),
					Boolean.parseBoolean(ValuesEmulator.getString(pipe, "throwIfAborted")));
		} finally {
			RoutingActions.setStack(null);
		}
	}

	/**
	 * In: serviceName, a registered delivery service, and bizdoc. The service runs for the
	 * document as a task of the job manager, held while the receiver's routing is off. Out:
	 * deliveryId, the task's ID; none when the document is not saved (the service then runs in
	 * the background).
	 */
	private static IData deliver(IData pipe) throws Exception
	{
		String name = ValuesEmulator.getString(pipe, "serviceName");
		BizDocEnvelope doc = (BizDocEnvelope) ValuesEmulator.get(pipe, "bizdoc");
		DeliveryService ds = DeliveryUtils.getRegistedDeliveryService(name, doc);
		if (ds == null)
			throw new DeliveryException(name);
		if (!doc.isPersisted()) {
			RoutingActions.invoke(doc, ds.getIfc() + ":" + ds.getSvc(), pipe, "reliable");
			return pipe;
		}
		JobMgr mgr = JobMgr.getJobMgr();
		try {
			RoutingJob job = DeliveryUtils.createJob(mgr.getServerId(), ds, doc);
			mgr.startJob(job, RoutingActions.isRoutingOff(doc));
			ValuesEmulator.put(pipe, "deliveryId", job.getJobId());
		} finally {
			mgr.release();
		}
		return pipe;
	}
}
