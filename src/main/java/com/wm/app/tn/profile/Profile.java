package com.wm.app.tn.profile;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;
import java.util.function.Supplier;

/**
 * A partner profile: its corporation, contacts, external IDs, delivery destinations, the
 * partner's user accounts and its profile groups.
 */
public class Profile implements IDataCodable {

	private Corporation corporation;
	private Vector<Contact> contacts = new Vector<Contact>();
	private Vector<ID> externalIDs = new Vector<ID>();
	private Vector<Destination> destinations = new Vector<Destination>();
	private Vector<String> users = new Vector<String>();
	// group IDs; null means the groups are not given
	private Vector<String> profileGroups;
	// group names, matching profileGroups by position
	private String[] profileGroupNames;

	public Profile() {
	}

	public Corporation getCorporation() {
		return corporation;
	}

	public void setCorporation(Corporation corporation) {
		this.corporation = corporation;
	}

	/**
	 * The corporation's display name, or null without a corporation.
	 */
	public String getDisplayName() {
		return corporation == null ? null : corporation.getDisplayName();
	}

	public Enumeration getContacts() {
		return contacts.elements();
	}

	public void setContacts(Contact[] contacts) {
		this.contacts = toVector(contacts);
	}

	public Enumeration getExternalIDs() {
		return externalIDs.elements();
	}

	public void setExternalIDs(ID[] ids) {
		this.externalIDs = toVector(ids);
	}

	public Enumeration getDestinations() {
		return destinations.elements();
	}

	public void setDestinations(Destination[] destinations) {
		this.destinations = toVector(destinations);
	}

	/**
	 * The names of the partner's user accounts.
	 */
	public Enumeration getUsers() {
		return users.elements();
	}

	public void setUsers(String[] users) {
		this.users = toVector(users);
	}

	/**
	 * The IDs of the partner's profile groups, or null when the groups are not given.
	 */
	public Vector<String> getProfileGroupVector() {
		return profileGroups;
	}

	/**
	 * The names of the groups of getProfileGroupVector(), in the same order; may be null.
	 */
	public String[] getProfileGroupNames() {
		return profileGroupNames;
	}

	public void setProfileGroupNames(String[] names) {
		profileGroupNames = names;
	}

	/**
	 * Sets the group IDs; null means the groups are not given.
	 */
	public void setProfileGroups(String[] groupIDs) {
		profileGroups = groupIDs == null ? null : toVector(groupIDs);
	}

	private static <T> Vector<T> toVector(T[] items) {
		Vector<T> v = new Vector<T>();
		if (items != null)
			v.addAll(Arrays.asList(items));
		return v;
	}

	/**
	 * The items of an array value, each taken as is when of the given type, or decoded from an
	 * IData; other items are dropped.
	 */
	private static <T extends IDataCodable> Vector<T> toCodables(Object value, Class<T> type, Supplier<T> maker) {
		Vector<T> v = new Vector<T>();
		if (value instanceof Object[]) {
			for (Object o : (Object[]) value) {
				if (type.isInstance(o)) {
					v.add(type.cast(o));
				} else if (o instanceof IData) {
					T item = maker.get();
					item.setIData((IData) o);
					v.add(item);
				}
			}
		}
		return v;
	}

	public IData getIData() {
		IData data = IDataFactory.create();
		IDataCursor cur = data.getCursor();
		cur.insertAfter("corporation", corporation);
		cur.insertAfter("contacts", contacts.toArray(new Contact[0]));
		cur.insertAfter("externalIDs", externalIDs.toArray(new ID[0]));
		cur.insertAfter("destinations", destinations.toArray(new Destination[0]));
		cur.insertAfter("users", users.toArray(new String[0]));
		cur.insertAfter("profileGroups", profileGroups == null ? null : profileGroups.toArray(new String[0]));
		cur.insertAfter("profileGroupNames", profileGroupNames);
		cur.destroy();
		return data;
	}

	/**
	 * Every field is overwritten; absent keys leave the lists empty and the groups not given.
	 */
	public void setIData(IData data) {
		IDataCursor cur = data.getCursor();
		corporation = null;
		if (cur.first("corporation")) {
			Object value = cur.getValue();
			Vector<Corporation> corp = toCodables(new Object[] { value }, Corporation.class, Corporation::new);
			corporation = corp.isEmpty() ? null : corp.firstElement();
		}
		contacts = toCodables(cur.first("contacts") ? cur.getValue() : null, Contact.class, Contact::new);
		externalIDs = toCodables(cur.first("externalIDs") ? cur.getValue() : null, ID.class, ID::new);
		destinations = toCodables(cur.first("destinations") ? cur.getValue() : null, Destination.class, Destination::new);
		setUsers(cur.first("users") ? (String[]) cur.getValue() : null);
		setProfileGroups(cur.first("profileGroups") ? (String[]) cur.getValue() : null);
		profileGroupNames = cur.first("profileGroupNames") ? (String[]) cur.getValue() : null;
		cur.destroy();
	}

	public String toString() {
		return "Profile " + getDisplayName() + " (" + (corporation == null ? null : corporation.getPartnerID()) + ")";
	}
}
