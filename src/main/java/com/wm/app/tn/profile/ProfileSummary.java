package com.wm.app.tn.profile;

/**
 * The summary of a partner profile kept by the profile store: partner ID, names, deleted flag and
 * the partner's preferred delivery protocol.
 */
public class ProfileSummary {

	private String profileID;
	private String corporationName;
	private String orgUnitName;
	private boolean deleted;
	private String preferredProtocol;
	private String preferredProtocolType;

	public ProfileSummary() {
	}

	public String getProfileID() {
		return profileID;
	}

	public void setProfileID(String profileID) {
		this.profileID = profileID;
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

	/**
	 * Built like Corporation.getDisplayName() from the corporation and org unit names.
	 */
	public String getDisplayName() {
		return Corporation.makeDisplayName(corporationName, orgUnitName);
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * The preferred delivery protocol, or the channel ID when getPreferredProtocolType() is
	 * "Channel".
	 */
	public String getPreferredProtocol() {
		return preferredProtocol;
	}

	public void setPreferredProtocol(String preferredProtocol) {
		this.preferredProtocol = preferredProtocol;
	}

	public String getPreferredProtocolType() {
		return preferredProtocolType;
	}

	public void setPreferredProtocolType(String preferredProtocolType) {
		this.preferredProtocolType = preferredProtocolType;
	}
}
