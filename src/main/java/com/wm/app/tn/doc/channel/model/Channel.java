package com.wm.app.tn.doc.channel.model;

/**
 * A channel that documents arrive through. A partner-specific channel belongs to one partner,
 * who becomes the sender of its documents.
 */
public class Channel {

	private String id;
	private String name;
	private boolean partnerSpecific;

	public Channel() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isPartnerSpecific() {
		return partnerSpecific;
	}

	public void setPartnerSpecific(boolean partnerSpecific) {
		this.partnerSpecific = partnerSpecific;
	}
}
