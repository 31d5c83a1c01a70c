package com.wm.app.tn.data;
import com.wm.app.tn.db.BizDocAttributeStore;
import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.db.Lookup;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.manage.ServerManager;
import com.wm.app.tn.profile.Contact;
import com.wm.app.tn.profile.ID;
import com.wm.app.tn.profile.LookupStore;
import com.wm.app.tn.profile.LookupStoreException;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileSummary;
import com.wm.app.tn.route.RoutingRule;
import com.wm.util.text.Strings;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Checks that the partners, types and groups an imported profile or rule refers to exist on the
 * target server. Ids that do not match are remapped by name where possible.
 */
public class Import {

	/**
	 * The label, not the constant name, is returned by toString.
	 */
	public static enum ImportMessageSeverity {
		INFO("info"), WARNING("warning"), ERROR("error");
		private final String label;

		private ImportMessageSeverity(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	public static enum ImportMessageStatus {
		ADDED("added"), UPDATED("updated"), SKIPPED("skipped"), MISSING_DEPENDENCY("missing-dependency"), CONFLICT("conflict"), CRITICAL("critical"), IGNORED("ignored");
		private final String label;

		private ImportMessageStatus(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * All simulated caches start as null and are read only when sim is true. They must be filled
	 * before a simulated run, or the lookups throw NullPointerException.
	 */
	private static Hashtable<String, Profile> simulatedProfileCache = null;
	private static Hashtable<String, BizDocAttribute> simulatedAttributesCache = null;
	private static Hashtable<String, BizDocType> simulatedDocTypesCache = null;
	private static Hashtable<Integer, String> simulatedExtIdtypesCache = null;
	private static Hashtable<Integer, String> simulatedContactTypesCache = null;
	private static Hashtable<String, String> simulatedProfGroupCache = null;
	private static Hashtable<String, String> revSimulatedProfGroupCache = null;
	private static Hashtable<String, Integer> revSimulatedContactTypesCache = null;
	private static Hashtable<String, Integer> revSimulatedExtIdtypesCache = null;

	/**
	 * Validates the profile's referenced external id types, contact types and profile groups, consulting the simulated caches in simulation mode
	 * and adding missing contact and external id types to the DB in cloud mode outside simulation
	 * @param profile Profile to be validated
	 * @param contactTypes contactypes hashtable
	 * @param revContactTypes contactypes hashtable for reverse lookup
	 * @param idTypes idTypes hashtable
	 * @param revIdTypes idTypes hashtable for reverse lookup
	 * @param profileGroups Profile groups hashtable
	 * @param revProfileGroups revProfileGroups hashtable for reverse lookup
	 * @param response Response List
	 * @param print True if you want import messages to be printed to system log
	 * @param sim happening simulation mode
	 * @return True if validation is successful else False
	 * @throws SQLException
	 * @throws LookupStoreException
	 */
	private static boolean validateProfile(Profile profile, Hashtable contactTypes, Hashtable revContactTypes, Hashtable idTypes, Hashtable revIdTypes, Hashtable profileGroups, Hashtable revProfileGroups, List<ExtendedImportMessage> response, boolean print, boolean sim) throws SQLException, LookupStoreException {

		// Each failed check adds one message to response and returns false at once. Type ids
		// already rewritten on earlier contacts or ids stay changed.
		if (profile == null)
			return false;

		Enumeration contacts = profile.getContacts();
		Contact contact = null;
		String newTypeName = null, typename = null;

		while (contacts.hasMoreElements()) {
			contact = (Contact) contacts.nextElement();
			newTypeName = contact.getTypeName();

			if (newTypeName == null)
				continue;

			if (sim) {
				// The cast makes the short type boxed as Integer, so it can match the Integer keys
				// of the simulated cache.
				typename = simulatedContactTypesCache.get((int) contact.getType());
				if (typename == null)
					typename = (String) revContactTypes.get(contact.getType());
			} else
				typename = (String) revContactTypes.get(contact.getType());

			// Any name already known for this type id ends the check, even one that differs from
			// the contact's own type name. Only an unknown id goes on to be resolved by name.
			if (newTypeName.equals(typename) || (typename != null))
				continue;

			Integer typeId;
				
			if (sim) {
				typeId = revSimulatedContactTypesCache.get(newTypeName);
				if(typeId == null)
					typeId = (Integer) contactTypes.get(newTypeName);
			}
			else
				typeId = (Integer) contactTypes.get(newTypeName);

			if (typeId == null) {

				if (ServerManager.isCloudMode()) {
					if (!sim) {
						typeId = Lookup.addLookupType(0, null, newTypeName);
						contact.setType(typeId.shortValue());
						LookupStore.forceContactTypeRefresh();
						// These assignments replace only the local references, so the caller's
						// tables stay as they were. The refreshed tables let later contacts of
						// this profile find the type just added.
						contactTypes = LookupStore.getContactTypes();
						revContactTypes = reverseHash(LookupStore.getContactTypes());
					}
					// In cloud mode a missing contact type is never an error. Outside simulation
					// it is created, and in simulation the contact is left as is.
					continue;
				}

				String msg = SystemLog2.clientFormat(3, 4304, new Object[] { profile.getDisplayName(), newTypeName });
				ExtendedImportMessage message = createImportMessage("partner", profile.getCorporation().getPartnerID(), profile.getDisplayName(), DataConstants.IMPORT_MSG_ERROR, msg, null, print);
				response.add(addExtendedImportDetails(message, ImportMessageStatus.MISSING_DEPENDENCY, ImportMessageSeverity.ERROR, "contacttype", null, contact.getTypeName()));

				return false;
			} else
				contact.setType(typeId.shortValue());
		}

		Enumeration ids = profile.getExternalIDs();
		ID id = null;

		newTypeName = null;
		typename = null;

		while (ids.hasMoreElements()) {
			id = (ID) ids.nextElement();
			newTypeName = id.getIDTypeName();

			if (newTypeName == null)
				continue;

			if (sim) {
				typename = simulatedExtIdtypesCache.get(id.getIDType());
				if (typename == null)
					typename = (String) revIdTypes.get(id.getIDType());
			} else
				typename = (String) revIdTypes.get(id.getIDType());

			if (newTypeName.equals(typename) || (typename != null))
				continue;

			Integer typeId;
			
			if(sim){
				typeId = revSimulatedExtIdtypesCache.get(newTypeName);
				if(typeId == null)
					typeId = (Integer) idTypes.get(newTypeName);
			}
			else
				typeId = (Integer) idTypes.get(newTypeName);

			if (typeId == null) {

				if (ServerManager.isCloudMode()) {
					if (!sim) {
						typeId = Lookup.addLookupType(1, null, newTypeName);
						id.setIDType(typeId.shortValue());
						LookupStore.forceIDTypeRefresh();
						idTypes = LookupStore.getExternalIDTypes();
						revIdTypes = reverseHash(LookupStore.getExternalIDTypes());
					}
					continue;
				}

				String msg = SystemLog2.clientFormat(3, 4305, new Object[] { profile.getDisplayName(), newTypeName });
				ExtendedImportMessage message = createImportMessage("partner", profile.getCorporation().getPartnerID(), profile.getDisplayName(), DataConstants.IMPORT_MSG_ERROR, msg, null, print);
				response.add(addExtendedImportDetails(message, ImportMessageStatus.MISSING_DEPENDENCY, ImportMessageSeverity.ERROR, "externalidtype", null, newTypeName));

				return false;
			} else
				id.setIDType(typeId.shortValue());
		}

		/*
		 * Profile's group reset based on the valid profile groups in the target server
		 */

		Vector v = profile.getProfileGroupVector();
		if (v != null) {
			String[] pgroups = new String[v.size()];
			v.toArray(pgroups);

			String[] pgroupNames = profile.getProfileGroupNames();

			// Without group names nothing can be matched, so the groups are left untouched and the
			// profile passes.
			if ((pgroupNames == null) || (pgroupNames.length == 0))
				return true;

			String currentGroupName = null, currentGroupId = null;

			for (int i = 0; i < pgroups.length; i++) {
				if (pgroupNames[i] != null) {
					if (sim) {
						currentGroupName = (String) simulatedProfGroupCache.get(pgroups[i]);
						if (currentGroupName == null)
							currentGroupName = (String) revProfileGroups.get(pgroups[i]);
					} else
						currentGroupName = (String) revProfileGroups.get(pgroups[i]);

					// Only an unknown group id is remapped. An id that already has a name on this
					// server is kept, whatever name the profile carries.
					if ((!pgroupNames[i].equals(currentGroupName)) && (currentGroupName == null)) {

						if (sim) {
							currentGroupId = (String) revSimulatedProfGroupCache.get(pgroupNames[i]);
							if (currentGroupId == null)
								currentGroupId = (String) profileGroups.get(pgroupNames[i]);
						} else
							currentGroupId = (String) profileGroups.get(pgroupNames[i]);

						if (currentGroupId == null) {
							String msg = SystemLog2.clientFormat(3, 4306, new Object[] { profile.getDisplayName(), pgroupNames[i] });
							ExtendedImportMessage message = createImportMessage("partner", profile.getCorporation().getPartnerID(), profile.getDisplayName(), DataConstants.IMPORT_MSG_ERROR, msg, null, print);
							response.add(addExtendedImportDetails(message, ImportMessageStatus.MISSING_DEPENDENCY, ImportMessageSeverity.ERROR, "profilegroup", pgroups[i], pgroupNames[i]));
							return false;
						} else {
							// The source group id is replaced with the matching target id. The
							// array is stored back on the profile after the loop.
							pgroups[i] = currentGroupId;
							continue;
						}
					}
				}
			}
			profile.setProfileGroups(pgroups);
		}
		return true;
	}

	/**
	 * Validate the basic fields required to add a rule
	 * @param rule Rule to be validated
	 * @param response Response List
	 * @param orgRuleId RuleId of this rule on original server
	 * @param print True if you want import messages to be printed to system log
	 * @param sim happening simulation mode
	 * @return True if validation is successful else False
	 * @throws Exception
	 */
	private static boolean validateRule(RoutingRule rule, List<ExtendedImportMessage> response, String orgRuleId,boolean print,boolean sim) throws Exception {
		
		String[] senders = rule.getSender();
		String[] receivers = rule.getReceiver();
		String[] types = rule.getMessageType();
		String[][] attributeConditions = rule.getAttribConditions();
		String msg = null;
		
		// A rule with no senders, receivers, types or attribute conditions has no dependencies and
		// passes.
		if (senders == null && receivers == null && types == null && attributeConditions == null){
			return true;
		}		
		
		ProfileSummary sum = null;		
		String[] senderNames = rule.getSenderDisplayName();
		boolean modified  = false;
		
		
		// Display names are read at the same index as the ids, so both arrays must line up.
		if (senders != null && senderNames != null) {
			
			for (int i = 0; i < senders.length; i++) {
				sum = null;
				
				if (senders[i] == null)
					continue;
				
				// This sender id is passed through with no lookup.
				if ("000000000000000000000127".equals(senders[i]))
					continue;
				
				if (sim) {
					Profile prf = (Profile) simulatedProfileCache.get(senders[i]);

					if (prf != null) {
						sum = new ProfileSummary();
						sum.setCorporationName(prf.getCorporation().toString());
						sum.setProfileID(prf.getCorporation().getPartnerID());
					} else{
						// In simulation outside cloud mode, a partner missing from the simulated
						// cache skips the id lookup and is matched by display name only.
						if (ServerManager.isCloudMode())
							sum = ProfileStore.getProfileSummaryFromCache(senders[i]);
					}
				} else
					sum = ProfileStore.getProfileSummaryFromCache(senders[i]);
				
				// When no partner has this id, the display name is tried instead. A match rewrites
				// the id to the target's id and is reported as a conflict warning, not an error.
				if (sum == null) {
					// No profile found by id, so check whether a profile with the same name exists in the target server
					sum = ProfileStore.getProfileSummaryByNameFromCache(senderNames[i]);

					if (sum == null) {
						msg = SystemLog2.clientFormat(2, 1075, rule.getName(), senderNames[i]);
						ExtendedImportMessage message = createImportMessage("processingrule", orgRuleId, rule.getName(), DataConstants.IMPORT_MSG_ERROR, msg, null, print);
						response.add(addExtendedImportDetails(message, ImportMessageStatus.MISSING_DEPENDENCY, ImportMessageSeverity.ERROR, "partner", senders[i], senderNames[i]));

						return false;
					} else {

						msg = SystemLog2.clientFormat(2, 1078, rule.getName(), senderNames[i], senders[i], sum.getProfileID());
						ExtendedImportMessage message = createImportMessage("processingrule", orgRuleId, rule.getName(), DataConstants.IMPORT_MSG_WARNING, msg, null, print);
						response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.WARNING, "partner", senders[i], senderNames[i]));

						senders[i] = sum.getProfileID();
						
						if(!modified)
							modified = true;
					}
				}
			}
			
			// The array is stored back only if an id was rewritten. Resetting the flag lets the
			// receiver block track its own changes.
			if(modified){
				rule.setSender(senders);
				modified = false;
			}
		}

		String[] receiverNames = rule.getReceiverDisplayName();

		if (receivers != null && receiverNames != null) {
			
			for (int i = 0; i < receivers.length; i++) {
				
				sum = null;
				
				if (receivers[i] == null)
					continue;
				
				if ("000000000000000000000127".equals(receivers[i]))
					continue;
				
				if (sim) {
					Profile prf = (Profile) simulatedProfileCache.get(receivers[i]);

					if (prf != null) {
						sum = new ProfileSummary();
						sum.setCorporationName(prf.getCorporation().toString());
						sum.setProfileID(prf.getCorporation().getPartnerID());
					} else{
						if (ServerManager.isCloudMode())
							sum = ProfileStore.getProfileSummaryFromCache(receivers[i]);
					}
				} else
					sum = ProfileStore.getProfileSummaryFromCache(receivers[i]);

				if (sum == null) {
					// No profile found by id, so check whether a profile with the same name exists in the target server
					sum = ProfileStore.getProfileSummaryByNameFromCache(receiverNames[i]);

					if (sum == null) {
						msg = SystemLog2.clientFormat(2, 1076, rule.getName(), receiverNames[i]);
						ExtendedImportMessage message = createImportMessage("processingrule", orgRuleId, rule.getName(), DataConstants.IMPORT_MSG_ERROR, msg, null, print);
						response.add(addExtendedImportDetails(message, ImportMessageStatus.MISSING_DEPENDENCY, ImportMessageSeverity.ERROR, "partner", receivers[i], receiverNames[i]));

						return false;
					} else {

						msg = SystemLog2.clientFormat(2, 1079, rule.getName(), receiverNames[i], receivers[i], sum.getProfileID());
						ExtendedImportMessage message = createImportMessage("processingrule", orgRuleId, rule.getName(), DataConstants.IMPORT_MSG_WARNING, msg, null, print);
						response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.WARNING, "partner", receivers[i], receiverNames[i]));

						receivers[i] = sum.getProfileID();
						
						if(!modified)
							modified = true;
					}
				}
			}
			
			if(modified){
				rule.setReceiver(receivers);
				modified = false;
			}
		}

		String[] typeNames = rule.getMessageTypeName();

		BizDocType type = null;

		if (types != null && typeNames != null) {
			for (int i = 0; i < types.length; i++) {

				if (types[i] == null)
					continue;

				type = null;

				if (sim) {
					type = (BizDocType) simulatedDocTypesCache.get(types[i]);
					if (type == null)
						type = BizDocTypeStore.get(types[i], true, true);
				} else
					type = BizDocTypeStore.get(types[i], true, true);

				// Try checking with Name if ID not matches
				if (type == null) {
					// A type name is required to look up a type by name, so an unknown id without
					// one is a missing dependency.
					if(typeNames[i] == null){
						msg = SystemLog2.clientFormat(2, 1170, rule.getName(), typeNames[i]);
						ExtendedImportMessage message = createImportMessage("processingrule", orgRuleId, rule.getName(), DataConstants.IMPORT_MSG_ERROR, msg, null, print);
						response.add(addExtendedImportDetails(message, ImportMessageStatus.MISSING_DEPENDENCY, ImportMessageSeverity.ERROR, "documenttype", types[i], typeNames[i]));
						
						return false;
					}
					
					type = BizDocTypeStore.getByName(typeNames[i], true, true);

					if (type == null) {
						msg = SystemLog2.clientFormat(2, 1077, rule.getName(), typeNames[i]);
						ExtendedImportMessage message = createImportMessage("processingrule", orgRuleId, rule.getName(), DataConstants.IMPORT_MSG_ERROR, msg, null, print);
						response.add(addExtendedImportDetails(message, ImportMessageStatus.MISSING_DEPENDENCY, ImportMessageSeverity.ERROR, "documenttype", types[i], typeNames[i]));

						return false;
					} else {
						msg = SystemLog2.clientFormat(2, 1080, rule.getName(), typeNames[i], types[i], type.getId());
						ExtendedImportMessage message = createImportMessage("processingrule", orgRuleId, rule.getName(), DataConstants.IMPORT_MSG_WARNING, msg, null, print);
						response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.WARNING, "documenttype", types[i], typeNames[i]));

						types[i] = type.getId();
						
						if(!modified)
							modified = true;
					}
				}
			}
			
			if(modified){
				rule.setMessageType(types);
				modified = false;
			}

			
		}
		
		// Attribute conditions are checked only in cloud mode.
		if (ServerManager.isCloudMode()) {
			
			BizDocAttribute attribute = null;
			
			if (attributeConditions != null) {
				for (String[] attributeCondition : attributeConditions) {
					
					attribute = null;
					
					// A condition with an empty attribute id has nothing to resolve and is
					// skipped.
					if(Strings.isEmpty(attributeCondition[0]))
						continue;
					
					if (sim)
						attribute = (BizDocAttribute) simulatedAttributesCache.get(attributeCondition[0]);
					// Outside simulation, or on a cache miss, the attribute is looked up by id in
					// the store.
					if(attribute == null)
						attribute = BizDocAttributeStore.get(attributeCondition[0], true);
						
					// The attribute name sits in the fourth element of the condition, and only if
					// that element exists.
					if (attribute == null && attributeCondition.length >= 4 && !Strings.isEmpty(attributeCondition[3])){
						attribute = BizDocAttributeStore.getByName(attributeCondition[3], true);
						
						if (attribute != null) {
							msg = SystemLog2.clientFormat(2, 1189, rule.getName(), attributeCondition[3], attributeCondition[0], attribute.getId());
							ExtendedImportMessage message = createImportMessage("processingrule", orgRuleId, rule.getName(), DataConstants.IMPORT_MSG_WARNING, msg, null, print);
							response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.WARNING, "documentattribute", attributeCondition[0], attributeCondition[3]));
							
							// This rewrites the condition row in place inside attributeConditions.
							// The rows are stored back on the rule below.
							attributeCondition[0] = attribute.getId();
						}
					}
					
					if(attribute == null){
						// The condition may carry no attribute name
						String attributeName = attributeCondition.length >= 4 ? attributeCondition[3] : null;
						msg = SystemLog2.clientFormat(2, 1190, rule.getName(),attributeName);
						ExtendedImportMessage message = createImportMessage("processingrule", orgRuleId, rule.getName(), DataConstants.IMPORT_MSG_ERROR, msg, null, print);
						response.add(addExtendedImportDetails(message, ImportMessageStatus.MISSING_DEPENDENCY, ImportMessageSeverity.ERROR, "documentattribute", attributeCondition[0], attributeName));

						return false;
					}
					
				}
			}
			// In cloud mode the conditions are always set back on the rule, even if nothing
			// changed.
			rule.setAttribConditions(attributeConditions);
		}
		return true;
		
	}

}
