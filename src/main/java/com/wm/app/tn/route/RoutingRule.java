package com.wm.app.tn.route;

import com.wm.app.tn.util.TNFixedData;
import com.wm.data.IData;

import java.sql.Timestamp;

/**
 * A processing rule: which documents it matches (senders, receivers, document types, attribute
 * conditions) and what it does with them (execute a service, deliver, change the user status,
 * alert, respond).
 *
 * The rule is an IData whose keys are the names of its properties ("ID", "Name", "ServiceInput",
 * ...); it is stored in this form in the rule table and in export files.
 */
public class RoutingRule extends TNFixedData
{
	private static final long serialVersionUID = 1L;

	/**
	 * Taken in declaration order, the order of the rows of RoutingRuleSchema(); keep the two in
	 * step.
	 */
	private final int ID_IDX = nextID();
	private final int INDEX_IDX = nextID();
	private final int NAME_IDX = nextID();
	private final int DESCRIPTION_IDX = nextID();
	private final int DISABLED_IDX = nextID();
	private final int LASTMODIFIEDTIME_IDX = nextID();
	private final int LASTCHANGEID_IDX = nextID();
	private final int LASTCHANGEUSER_IDX = nextID();
	private final int LASTCHANGESESSION_IDX = nextID();
	private final int SENDER_IDX = nextID();
	private final int RECEIVER_IDX = nextID();
	private final int MESSAGETYPE_IDX = nextID();
	private final int SENDERDISPLAYNAME_IDX = nextID();
	private final int RECEIVERDISPLAYNAME_IDX = nextID();
	private final int MESSAGETYPENAME_IDX = nextID();
	private final int ATTRIBCONDITIONS_IDX = nextID();
	private final int PREROUTINGFLAGS_IDX = nextID();
	private final int SERVICENAME_IDX = nextID();
	private final int SERVICEINPUT_IDX = nextID();
	private final int SENDTO_IDX = nextID();
	private final int DELIVERYQUEUE_IDX = nextID();
	private final int INTENDEDUSERSTATUS_IDX = nextID();
	private final int ALERTPARTNER_IDX = nextID();
	private final int RESPONSEMESSAGE_IDX = nextID();
	private final int SERVICEINVOKETYPE_IDX = nextID();
	private final int ALERTCONTACTTYPE_IDX = nextID();
	private final int ALERTSUBJECT_IDX = nextID();
	private final int ALERTMESSAGE_IDX = nextID();

	public RoutingRule()
	{
		super(RoutingRuleSchema());
	}

	private static Object[][] RoutingRuleSchema()
	{
		return new Object[][] {
			{ "ID", null },
			{ "Index", Integer.valueOf(0) },
			{ "Name", null },
			{ "Description", null },
			{ "Disabled", Boolean.FALSE },
			{ "LastModifiedTime", null },
			{ "LastChangeID", null },
			{ "LastChangeUser", null },
			{ "LastChangeSession", null },
			{ "Sender", null },
			{ "Receiver", null },
			{ "MessageType", null },
			{ "SenderDisplayName", null },
			{ "ReceiverDisplayName", null },
			{ "MessageTypeName", null },
			{ "AttribConditions", null },
			{ "PreRoutingFlags", null },
			{ "ServiceName", null },
			{ "ServiceInput", null },
			{ "SendTo", null },
			{ "DeliveryQueue", null },
			{ "IntendedUserStatus", null },
			{ "AlertPartner", null },
			{ "ResponseMessage", null },
			{ "ServiceInvokeType", null },
			{ "AlertContactType", null },
			{ "AlertSubject", null },
			{ "AlertMessage", null }
		};
	}

	/**
	 * The rule's unique ID.
	 */
	public String getID()
	{
		return (String) get(ID_IDX);
	}

	public void setID(String value)
	{
		set(ID_IDX, value);
	}

	/**
	 * Position in the rule list; rules are tried in index order.
	 */
	public int getIndex()
	{
		Object o = get(INDEX_IDX);
		return o == null ? 0 : ((Number) o).intValue();
	}

	public void setIndex(int value)
	{
		set(INDEX_IDX, Integer.valueOf(value));
	}

	public String getName()
	{
		return (String) get(NAME_IDX);
	}

	public void setName(String value)
	{
		set(NAME_IDX, value);
	}

	public String getDescription()
	{
		return (String) get(DESCRIPTION_IDX);
	}

	public void setDescription(String value)
	{
		set(DESCRIPTION_IDX, value);
	}

	public boolean isDisabled()
	{
		return Boolean.TRUE.equals(get(DISABLED_IDX));
	}

	public void setDisabled(boolean value)
	{
		set(DISABLED_IDX, Boolean.valueOf(value));
	}

	public Timestamp getLastModifiedTime()
	{
		return (Timestamp) get(LASTMODIFIEDTIME_IDX);
	}

	public void setLastModifiedTime(Timestamp value)
	{
		set(LASTMODIFIEDTIME_IDX, value);
	}

	/**
	 * The change ID of the rule list when this rule was last changed.
	 */
	public String getLastChangeID()
	{
		return (String) get(LASTCHANGEID_IDX);
	}

	public void setLastChangeID(String value)
	{
		set(LASTCHANGEID_IDX, value);
	}

	public String getLastChangeUser()
	{
		return (String) get(LASTCHANGEUSER_IDX);
	}

	public void setLastChangeUser(String value)
	{
		set(LASTCHANGEUSER_IDX, value);
	}

	public String getLastChangeSession()
	{
		return (String) get(LASTCHANGESESSION_IDX);
	}

	public void setLastChangeSession(String value)
	{
		set(LASTCHANGESESSION_IDX, value);
	}

	/**
	 * Partner IDs of the senders the rule matches; null matches any.
	 */
	public String[] getSender()
	{
		return (String[]) get(SENDER_IDX);
	}

	public void setSender(String[] value)
	{
		set(SENDER_IDX, value);
	}

	/**
	 * Partner IDs of the receivers the rule matches; null matches any.
	 */
	public String[] getReceiver()
	{
		return (String[]) get(RECEIVER_IDX);
	}

	public void setReceiver(String[] value)
	{
		set(RECEIVER_IDX, value);
	}

	/**
	 * Document type IDs the rule matches; null matches any.
	 */
	public String[] getMessageType()
	{
		return (String[]) get(MESSAGETYPE_IDX);
	}

	public void setMessageType(String[] value)
	{
		set(MESSAGETYPE_IDX, value);
	}

	/**
	 * Display names of getSender(), at the same indexes.
	 */
	public String[] getSenderDisplayName()
	{
		return (String[]) get(SENDERDISPLAYNAME_IDX);
	}

	public void setSenderDisplayName(String[] value)
	{
		set(SENDERDISPLAYNAME_IDX, value);
	}

	/**
	 * Display names of getReceiver(), at the same indexes.
	 */
	public String[] getReceiverDisplayName()
	{
		return (String[]) get(RECEIVERDISPLAYNAME_IDX);
	}

	public void setReceiverDisplayName(String[] value)
	{
		set(RECEIVERDISPLAYNAME_IDX, value);
	}

	/**
	 * Names of getMessageType(), at the same indexes.
	 */
	public String[] getMessageTypeName()
	{
		return (String[]) get(MESSAGETYPENAME_IDX);
	}

	public void setMessageTypeName(String[] value)
	{
		set(MESSAGETYPENAME_IDX, value);
	}

	/**
	 * One row per attribute condition: [0] attribute ID, [3] attribute name.
	 */
	public String[][] getAttribConditions()
	{
		return (String[][]) get(ATTRIBCONDITIONS_IDX);
	}

	public void setAttribConditions(String[][] value)
	{
		set(ATTRIBCONDITIONS_IDX, value);
	}

	public PreRoutingFlags getPreRoutingFlags()
	{
		return (PreRoutingFlags) get(PREROUTINGFLAGS_IDX);
	}

	public void setPreRoutingFlags(PreRoutingFlags value)
	{
		set(PREROUTINGFLAGS_IDX, value);
	}

	/**
	 * The service the rule executes, or null.
	 */
	public String getServiceName()
	{
		return (String) get(SERVICENAME_IDX);
	}

	public void setServiceName(String value)
	{
		set(SERVICENAME_IDX, value);
	}

	/**
	 * Custom input merged into the pipeline of the executed service.
	 */
	public IData getServiceInput()
	{
		return (IData) get(SERVICEINPUT_IDX);
	}

	public void setServiceInput(IData value)
	{
		set(SERVICEINPUT_IDX, value);
	}

	/**
	 * The delivery method, or null for no delivery.
	 */
	public String getSendTo()
	{
		return (String) get(SENDTO_IDX);
	}

	public void setSendTo(String value)
	{
		set(SENDTO_IDX, value);
	}

	/**
	 * The queue of "Queue for delivery": a queue name or "Receiver's Queue".
	 */
	public String getDeliveryQueue()
	{
		return (String) get(DELIVERYQUEUE_IDX);
	}

	public void setDeliveryQueue(String value)
	{
		set(DELIVERYQUEUE_IDX, value);
	}

	/**
	 * The user status the rule sets, or null.
	 */
	public String getIntendedUserStatus()
	{
		return (String) get(INTENDEDUSERSTATUS_IDX);
	}

	public void setIntendedUserStatus(String value)
	{
		set(INTENDEDUSERSTATUS_IDX, value);
	}

	/**
	 * Whom the alert e-mail goes to, or null for no alert.
	 */
	public String getAlertPartner()
	{
		return (String) get(ALERTPARTNER_IDX);
	}

	public void setAlertPartner(String value)
	{
		set(ALERTPARTNER_IDX, value);
	}

	/**
	 * [0] content type, [1] template of the response, or null.
	 */
	public String[] getResponseMessage()
	{
		return (String[]) get(RESPONSEMESSAGE_IDX);
	}

	public void setResponseMessage(String[] value)
	{
		set(RESPONSEMESSAGE_IDX, value);
	}

	/**
	 * How the service is executed: "sync", "async" or "reliable"; null means "sync".
	 */
	public String getServiceInvokeType()
	{
		return (String) get(SERVICEINVOKETYPE_IDX);
	}

	public void setServiceInvokeType(String value)
	{
		set(SERVICEINVOKETYPE_IDX, value);
	}

	/**
	 * The contact type of getAlertPartner() the alert e-mail goes to.
	 */
	public String getAlertContactType()
	{
		return (String) get(ALERTCONTACTTYPE_IDX);
	}

	public void setAlertContactType(String value)
	{
		set(ALERTCONTACTTYPE_IDX, value);
	}

	/**
	 * Subject of the alert e-mail; may hold %pipeline/path% variables.
	 */
	public String getAlertSubject()
	{
		return (String) get(ALERTSUBJECT_IDX);
	}

	public void setAlertSubject(String value)
	{
		set(ALERTSUBJECT_IDX, value);
	}

	/**
	 * Body of the alert e-mail; may hold %pipeline/path% variables.
	 */
	public String getAlertMessage()
	{
		return (String) get(ALERTMESSAGE_IDX);
	}

	public void setAlertMessage(String value)
	{
		set(ALERTMESSAGE_IDX, value);
	}

	/**
	 * One line for the activity log.
	 */
	public String toString()
	{
		return "Rule ID: " + getID() + ", Name: " + getName() + ", Index: " + getIndex()
				+ ", Disabled: " + isDisabled();
	}
}
