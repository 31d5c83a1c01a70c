package com.wm.app.tn.profile;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

/**
 * The corporation part of a partner profile: partner ID, corporation and organizational unit
 * names, status, the partner's delivery queue and the routing switch.
 */
public class Corporation implements IDataCodable {

	private String partnerID;
	private String corporationName;
	private String orgUnitName;
	private String status;
	private String deliveryQueue;
	private boolean self;
	private boolean routingOff;

	public Corporation() {
	}

	/**
	 * The display name of a partner: the corporation name, followed by " - " and the
	 * organizational unit name when the partner has a non-blank one.
	 */
	static String makeDisplayName(String corporationName, String orgUnitName) {
		if (orgUnitName == null || orgUnitName.trim().length() == 0)
			return corporationName;
		return corporationName + " - " + orgUnitName;
	}

	public String getPartnerID() {
		return partnerID;
	}

	public void setPartnerID(String partnerID) {
		this.partnerID = partnerID;
	}

	public String getCorporationName() {
		return corporationName;
	}

	public void setCorporationName(String corporationName) {
		this.corporationName = corporationName;
	}

	public String getOrgUnitName() {
		return orgUnitName;
	}

	public void setOrgUnitName(String orgUnitName) {
		this.orgUnitName = orgUnitName;
	}

	public String getDisplayName() {
		return makeDisplayName(corporationName, orgUnitName);
	}

	/**
	 * "Active" or "Inactive".
	 */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDeliveryQueue() {
		return deliveryQueue;
	}

	public void setDeliveryQueue(String deliveryQueue) {
		this.deliveryQueue = deliveryQueue;
	}

	/**
	 * True for the enterprise (hub) profile of this server.
	 */
	public boolean isSelf() {
		return self;
	}

	public void setSelf(boolean self) {
		this.self = self;
	}

	/**
	 * True when documents addressed to this partner are not routed.
	 */
	public boolean isRoutingOff() {
		return routingOff;
	}

	public void setRoutingOff(boolean routingOff) {
		this.routingOff = routingOff;
	}

	public IData getIData() {
		IData data = IDataFactory.create();
		IDataCursor cur = data.getCursor();
		cur.insertAfter("partnerID", partnerID);
		cur.insertAfter("corporationName", corporationName);
		cur.insertAfter("orgUnitName", orgUnitName);
		cur.insertAfter("status", status);
		cur.insertAfter("deliveryQueue", deliveryQueue);
		cur.insertAfter("self", String.valueOf(self));
		cur.insertAfter("routingOff", String.valueOf(routingOff));
		cur.destroy();
		return data;
	}

	/**
	 * Every field is overwritten; absent keys become null, or false for the flags.
	 */
	public void setIData(IData data) {
		IDataCursor cur = data.getCursor();
		partnerID = cur.first("partnerID") ? (String) cur.getValue() : null;
		corporationName = cur.first("corporationName") ? (String) cur.getValue() : null;
		orgUnitName = cur.first("orgUnitName") ? (String) cur.getValue() : null;
		status = cur.first("status") ? (String) cur.getValue() : null;
		deliveryQueue = cur.first("deliveryQueue") ? (String) cur.getValue() : null;
		self = cur.first("self") && "true".equals(cur.getValue());
		routingOff = cur.first("routingOff") && "true".equals(cur.getValue());
		cur.destroy();
	}

	/**
	 * The display name.
	 */
	public String toString() {
		return getDisplayName();
	}
}
