package com.wm.app.tn.data;
import com.wm.app.tn.archive.ScheduledArchivalService;
import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.manage.ServerManager;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.profile.ProfileFieldMetaData;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.profile.ProfileSummary;
import com.wm.app.tn.security.CertData;
import com.wm.app.tn.tpa.TPA;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.ValuesEmulator;
import com.wm.util.Base64;
import com.wm.util.text.Strings;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Resolves the references carried by imported objects against partners, document types and field
 * groups that already exist. When a reference is not found by id, its display name is tried; a
 * match rewrites the id in place and adds a CONFLICT warning. When neither matches, a
 * MISSING_DEPENDENCY error is added and the object is rejected.
 */
public class Import {

  //Import Message Severity
  public static enum ImportMessageSeverity {
    INFO("info"),
    WARNING("warning"), ERROR("error");

    private final String label;

    ImportMessageSeverity(String label) {
      this.label = label;
    }

    public String toString() {
      return label;
    }

  }

  public static enum ImportMessageStatus {
    ADDED("added"),
    UPDATED("updated"),
    SKIPPED("skipped"),
    MISSING_DEPENDENCY("missing-dependency"),
    CONFLICT("conflict"),
    CRITICAL("critical"),
    IGNORED("ignored");

    private final String label;

    ImportMessageStatus(String label) {
      this.label = label;
    }

    public String toString() {
      return label;
    }

  }

  // variables for simulation
  private static Hashtable<String, Profile> simulatedProfileCache = null;
  /**
   * The simulation tables start null and are read only when sim is true, so they must be filled
   * before any simulated validation, or the first get throws a NullPointerException. In
   * simulation, objects from the import itself count as existing and take precedence over the live
   * store.
   */
  private static Hashtable<String, BizDocType> simulatedDocTypesCache = null;
  private static Hashtable<Short, String> simulatedFieldGroupCache = null;
  /**
   * Reverse of simulatedFieldGroupCache (name to id); the two tables must hold the same pairs.
   */
  private static Hashtable<String, Short> revSimulatedFieldGroupCache = null;

  /** ----------------- validation -------------- */
  private static boolean validateTPA(TPA tpa,
                                     List<ExtendedImportMessage> response, boolean print, boolean sim) throws Exception {
    // Checks sender then receiver and returns false on the first one that cannot be resolved, so a
    // TPA with a missing sender gets no receiver message.
    String senderId = tpa.getSenderID();
    String receiverId = tpa.getReceiverID();

    if (senderId == null && receiverId == null) {
      /*
       * both senderID and recieverID are null. Nothing to validate.
       */
      return true;
    }

    String tpaId = tpa.getTPAID();
    // For example agreement "A1" between "Acme" and "Beta" gives "A1 - Acme - Beta".
    String tpaDesc = tpa.getAgreementID() + " - "
        + tpa.getSenderDisplayName() + " - "
        + tpa.getReceiverDisplayName();

    ProfileSummary sum = null;
    String msg = null;
    ExtendedImportMessage message = null;
    Profile prf = null;
    if (senderId != null) {
      if (sim) {
        prf = simulatedProfileCache.get(senderId);
        if (prf != null) {
          sum = new ProfileSummary();
          sum.setCorporationName(prf.getCorporation().toString());
          sum.setProfileID(prf.getCorporation().getPartnerID());
        } else {
          // Only in cloud mode does a simulated run fall back to the live store by id; otherwise a
          // sender absent from the import goes straight to the lookup by name.
          if ( ServerManager.isCloudMode() ) {
            sum = ProfileStore.getProfileSummaryFromCache(senderId);
          }
        }
      } else {
        sum = ProfileStore.getProfileSummaryFromCache(senderId);
      }

      // A match by name replaces the sender id on the TPA, so the stored agreement points at the
      // local partner id rather than the exported one.
      if (sum == null) {
        //try to map by name
        sum = ProfileStore.getProfileSummaryByNameFromCache(tpa.getSenderDisplayName());
        if (sum == null) {
          msg = SystemLog2.clientFormat(3, 6044, tpa.getSenderDisplayName());
          message = createImportMessage("tpa", tpaId, tpaDesc, DataConstants.IMPORT_MSG_ERROR, msg, null, print);
          response.add(addExtendedImportDetails(message, ImportMessageStatus.MISSING_DEPENDENCY, ImportMessageSeverity.ERROR, "partner", tpa.getSenderID(), tpa.getSenderDisplayName()));

          return false;
        } else {
          msg = SystemLog2.clientFormat(3, 6046, tpa.getSenderDisplayName(), tpa.getSenderID(), sum.getProfileID());
          message = createImportMessage("tpa", tpaId, tpaDesc, DataConstants.IMPORT_MSG_WARNING, msg, null, print);
          response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.WARNING, "partner", tpa.getSenderID(), tpa.getSenderDisplayName()));
          tpa.setSenderID(sum.getProfileID());
        }
      }
    }

    if (receiverId != null) {
      if (sim) {
        prf = simulatedProfileCache.get(receiverId);
        if (prf != null) {
          sum = new ProfileSummary();
          sum.setCorporationName(prf.getCorporation().toString());
          sum.setProfileID(prf.getCorporation().getPartnerID());
        } else {
          if ( ServerManager.isCloudMode() ) {
            sum = ProfileStore.getProfileSummaryFromCache(receiverId);
          }
        }
      } else {
        sum = ProfileStore.getProfileSummaryFromCache(receiverId);
      }

      if (sum == null) {
        //try to find the parter by name
        sum = ProfileStore.getProfileSummaryByNameFromCache(tpa.getReceiverDisplayName());
        if (sum == null) {
          msg = SystemLog2.clientFormat(3, 6045, tpa.getReceiverDisplayName());
          message = createImportMessage("tpa", tpaId, tpaDesc, DataConstants.IMPORT_MSG_ERROR, msg, null, print);
          response.add(addExtendedImportDetails(message, ImportMessageStatus.MISSING_DEPENDENCY, ImportMessageSeverity.ERROR, "partner", tpa.getReceiverID(), tpa.getReceiverDisplayName()));

          return false;
        } else {
          msg = SystemLog2.clientFormat(3, 6047, tpa.getReceiverDisplayName(), tpa.getReceiverID(), sum.getProfileID());
          message = createImportMessage("tpa", tpaId, tpaDesc, DataConstants.IMPORT_MSG_WARNING, msg, null, print);
          response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.WARNING, "partner", tpa.getReceiverID(), tpa.getReceiverDisplayName()));
          tpa.setReceiverID(sum.getProfileID());
        }
      }
    }

    return true;
  }


  /**
   * fldGroupLookup maps group name to a Short id, and fldGroupRevLookup maps the id, as a decimal
   * string, to the name. A field is valid when its id and name already pair up, or when its name
   * exists under another id.
   */
  private static boolean validateFieldGroup(ProfileFieldMetaData pfmd,
                                            Hashtable fldGroupLookup, Hashtable fldGroupRevLookup,
                                            List<ExtendedImportMessage> response, boolean print, boolean sim) throws Exception {

    String oldGroupName = null;

    int groupId = pfmd.getGroupID();
    String groupName = pfmd.getGroupName();

    if (groupName == null) {
      /*
       * no group is associated with field. So there is no problem here
       */
      return true;
    }

    if (sim) {
      oldGroupName = simulatedFieldGroupCache.get((short) groupId);
      if ( oldGroupName == null ) {
        // The reverse table is keyed by the id as text, so group 5 is looked up as "5".
        oldGroupName = (String) fldGroupRevLookup.get(Integer.valueOf(groupId).toString());
      }

      if (groupName.equals(oldGroupName)) {
        /*
         * group name and id both matches to what is available in the system right now. No problem here.
         */
        return true;
      }
    } else {
      oldGroupName = (String) fldGroupRevLookup.get(Integer.valueOf(groupId).toString());
      if (groupName.equals(oldGroupName)) {
        /*
         * group name and id both matches to what is available in the system right now. No problem here.
         */
        return true;
      }
    }

    /*
     * we have at least group information. Let's check if this group name is available in the system
     */

    Short oldGroupId = null;

    if (sim) {
      oldGroupId = revSimulatedFieldGroupCache.get(groupName);
      if ( oldGroupId == null ) {
        oldGroupId = (Short) fldGroupLookup.get(groupName);
      }
    } else {
      oldGroupId = (Short) fldGroupLookup.get(groupName);
    }

    if (oldGroupId == null) {
      String msg = SystemLog2.clientFormat(3, 4303, pfmd.getFieldName(), groupName);
      ExtendedImportMessage message = createImportMessage("fielddefinition", pfmd.getFieldID(), pfmd.getFieldName(), DataConstants.IMPORT_MSG_ERROR, msg, null, print);
      response.add(addExtendedImportDetails(message, ImportMessageStatus.MISSING_DEPENDENCY, ImportMessageSeverity.ERROR, "fieldgroup", String.valueOf(groupId), groupName));

      return false;
    }

    // The field takes the existing id of the group with the same name; for example imported id 7
    // named "Contacts" becomes 3 if "Contacts" exists as 3.
    pfmd.setGroupID((short) oldGroupId.shortValue());
    return true;
  }

  /**
   * Checks sender, receiver and document type in that order and returns false on the first
   * reference that cannot be resolved.
   */
  private static boolean validateArchSvc(ScheduledArchivalService archSvc,
                                         List<ExtendedImportMessage> response, boolean print, boolean sim) throws Exception {

    String senderId = archSvc.getSenderID();
    String receiverId = archSvc.getReceiverID();
    String docTypeId = archSvc.getDocTypeID();
    String msg = null;

    if (senderId == null && receiverId == null && docTypeId == null) {
      /*
       * senderID, recieverID and docTypeID all are null. Nothing to validate.
       */
      return true;
    }

    ProfileSummary sum = null;
    Profile prf = null;
    if (senderId != null) {
      // Unlike validateTPA, a simulated run has no cloud-mode fallback to the store by id here.
      if (sim) {
        prf = simulatedProfileCache.get(senderId);
        if (prf != null) {
          sum = new ProfileSummary();
          sum.setCorporationName(prf.getCorporation().toString());
          sum.setProfileID(prf.getCorporation().getPartnerID());
        }
      } else {
        sum = ProfileStore.getProfileSummaryFromCache(senderId);
      }

      if (sum == null) {
        // The sender display name is decoded from Base64 UTF-8 before the name lookup and the
        // messages; the receiver name below is used as stored.
        String senderName = Base64.decodeUTF8(archSvc.getSenderDisplayName());

        //try to map by name
        sum = ProfileStore.getProfileSummaryByNameFromCache(senderName);
        if (sum == null) {
          msg = SystemLog2.clientFormat(3, 6050, senderName);
          ExtendedImportMessage message = createImportMessage("archiveschedule", archSvc.getName(), archSvc.getName(), DataConstants.IMPORT_MSG_ERROR, msg, null, print);
          response.add(addExtendedImportDetails(message, ImportMessageStatus.MISSING_DEPENDENCY, ImportMessageSeverity.ERROR, "partner", archSvc.getSenderID(), senderName));


          return false;
        } else {
          msg = SystemLog2.clientFormat(3, 6052, senderName, archSvc.getSenderID(), sum.getProfileID());
          ExtendedImportMessage message = createImportMessage("archiveschedule", archSvc.getName(), archSvc.getName(), DataConstants.IMPORT_MSG_WARNING, msg, null, print);
          response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.WARNING, "partner", archSvc.getSenderID(), senderName));

          archSvc.setSenderID(sum.getProfileID());
        }
      }
    }

    if (receiverId != null) {
      if (sim) {
        prf = simulatedProfileCache.get(receiverId);
        if (prf != null) {
          sum = new ProfileSummary();
          sum.setCorporationName(prf.getCorporation().toString());
          sum.setProfileID(prf.getCorporation().getPartnerID());
        }
      } else {
        sum = ProfileStore.getProfileSummaryFromCache(receiverId);
      }

      if (sum == null) {
        String receiverName = archSvc.getReceiverDisplayName();

        //try to map by name
        sum = ProfileStore.getProfileSummaryByNameFromCache(receiverName);
        if (sum == null) {
          msg = SystemLog2.clientFormat(3, 6051, receiverName);
          ExtendedImportMessage message = createImportMessage("archiveschedule", archSvc.getName(), archSvc.getName(), DataConstants.IMPORT_MSG_ERROR, msg, null, print);
          response.add(addExtendedImportDetails(message, ImportMessageStatus.MISSING_DEPENDENCY, ImportMessageSeverity.ERROR, "partner", archSvc.getReceiverID(), receiverName));

          return false;
        } else {
          msg = SystemLog2.clientFormat(3, 6053, receiverName, archSvc.getReceiverID(), sum.getProfileID());
          ExtendedImportMessage message = createImportMessage("archiveschedule", archSvc.getName(), archSvc.getName(), DataConstants.IMPORT_MSG_WARNING, msg, null, print);
          response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.WARNING, "partner", archSvc.getReceiverID(), receiverName));

          archSvc.setReceiverID(sum.getProfileID());
        }
      }
    }

    if (docTypeId != null) {
      BizDocType docType = null;
      if (sim) {
        // Document types fall back to the store by id even in simulation.
        docType = simulatedDocTypesCache.get(docTypeId);
        if (docType == null) {
          docType = BizDocTypeStore.get(docTypeId, true, true);
        }
      } else {
        docType = BizDocTypeStore.get(docTypeId, true, true);
      }
      if (docType == null) {
        docType = BizDocTypeStore.getByName(archSvc.getDocTypeDisplayName(), true, true);
        if (docType == null) {
          msg = SystemLog2.clientFormat(1, 9052, archSvc.getDocTypeDisplayName());
          ExtendedImportMessage message = createImportMessage("archiveschedule", archSvc.getName(), archSvc.getName(), DataConstants.IMPORT_MSG_ERROR, msg, null, print);
          response.add(addExtendedImportDetails(message, ImportMessageStatus.MISSING_DEPENDENCY, ImportMessageSeverity.ERROR, "documenttype", archSvc.getDocTypeID(), archSvc.getDocTypeDisplayName()));

          return false;
        } else {
          msg = SystemLog2.clientFormat(1, 9051, archSvc.getDocTypeDisplayName(), archSvc.getDocTypeID(), docType.getId());
          ExtendedImportMessage message = createImportMessage("archiveschedule", archSvc.getName(), archSvc.getName(), DataConstants.IMPORT_MSG_WARNING, msg, null, print);
          response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.WARNING, "documenttype", archSvc.getDocTypeID(), archSvc.getDocTypeDisplayName()));

          archSvc.setDocTypeID(docType.getId());
        }
      }
    }

    return true;
  }

  /**
   * Validates the security entities, mapping owners and partners that are missing by id to existing ones by name.
   * @param data security section keyed by partner id; entries of remapped partners are renamed to the new id
   */

  private static void validateSecurities(IData data,
                                         List<ExtendedImportMessage> response, boolean print, boolean sim) throws Exception {

    // loop through the securitysection and check render the validation on each object
    IDataCursor securityCursor = data.getCursor();
    Hashtable partnerSection = null;
    String partnerID = null;
    String ownerID = null;
    boolean validatedOwner = false;
    Enumeration elements = null;
    CertData cd = null;
    ProfileSummary sum = null;
    String partnerName = null;
    ExtendedImportMessage message = null;
    String msg = null;
    Hashtable<String, String> idmap = new Hashtable<String, String>(); //contains the MAPPIN OF OLD AND NEW PARTNER, KEY - OLD PARTNER ID, VALUE THE NEW ONE.
    IData partnerData = null;
    Object value = null;
    // Each key is a partner id or "default". Each value is either an IData holding the section
    // under "data" with a "displayName", or the section table itself.
    while (securityCursor.next()) {
      partnerID = securityCursor.getKey();
      value = securityCursor.getValue();
      if (value instanceof IData) {
        partnerData = (IData) value;//it's never null
        partnerSection = (Hashtable) ValuesEmulator.get(partnerData, "data");
        partnerName = ValuesEmulator.getString(partnerData, "displayName");
      } else
      // Otherwise the value is the partner's section table itself, without a display name
      {
        partnerSection = (Hashtable) value;
        partnerName = null;
      }
      // Entries without a section are skipped and never renamed.
      if (partnerSection == null) {
        continue;
      }
      //check whether the partner exists
      sum = null;
      // A ProfileStoreException is treated like a partner not found, so the lookup by name below
      // still runs.
      try {
        if (sim) {
          Profile prf = simulatedProfileCache.get(partnerID);
          if (prf != null) {
            sum = new ProfileSummary();
            sum.setCorporationName(prf.getCorporation().toString());
            sum.setProfileID(prf.getCorporation().getPartnerID());
          }
        } else {
          sum = ProfileStore.getProfileSummaryFromCache(partnerID);
        }
      } catch (ProfileStoreException pEx) {
        //silently fail.
      }
      // Without a display name no mapping by name is tried, and the entry keeps its key.
      if (sum == null && partnerName != null) {
        //try to map by name
        sum = ProfileStore.getProfileSummaryByNameFromCache(partnerName);
        if (sum == null) {
          // In cloud mode an unresolved partner is reported, only if it has a name, and its entry
          // is skipped. Elsewhere the exception aborts the whole security import.
          if ( ServerManager.isCloudMode() ) {
            if (!Strings.isEmpty(partnerName)) {
              msg = SystemLog2.clientFormat(6, 1201, partnerName);
              message = createImportMessage("security", partnerID, partnerName, DataConstants.IMPORT_MSG_WARNING, msg, null, print);

              response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.ERROR, "partner", partnerID, partnerName));
            }
            continue;
          } else {
            throw new Exception(SystemLog2.clientFormat(6, 1201, partnerName));
          }
        }
        //maintain the name here. later use it
        msg = SystemLog2.clientFormat(6, 1202, partnerName, partnerID, sum.getProfileID());
        message = createImportMessage("security", partnerID, partnerName, DataConstants.IMPORT_MSG_WARNING, msg, null, print);

        response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.WARNING, "partner", partnerID, partnerName));
        // The rename is only recorded here and applied after the loop, so data is not changed
        // while its cursor is iterating.
        idmap.put(partnerID, sum.getProfileID());
      }
      elements = partnerSection.elements();
      while (elements.hasMoreElements()) {
        Object element = elements.nextElement();
        // Each section element is a table whose values may include a CertData; if several do, the
        // last one enumerated is used.
        if (element instanceof Hashtable) {
          Hashtable<String, Object> certTable = (Hashtable) element;
          // get the certData from within this table
          Enumeration<Object> certElements = certTable.elements();
          cd = null;
          while (certElements.hasMoreElements()) {
            Object certObject = certElements.nextElement();
            if (certObject instanceof CertData) {
              cd = (CertData) certObject;
            }
          }
        }
        if (cd == null) {
          continue;
        }

        // The owner is looked up only while validatedOwner is false. The flag is cleared at the
        // end of each element that gets through the partner check, so only elements that leave
        // early through continue carry the resolved owner to the next one.
        if (!validatedOwner) {
          validatedOwner = true;
          ownerID = cd.getOwnerID();
          sum = null;
          try {
            if (sim) {
              Profile prf = simulatedProfileCache.get(ownerID);
              if (prf != null) {
                sum = new ProfileSummary();
                sum.setCorporationName(prf.getCorporation().toString());
                sum.setProfileID(prf.getCorporation().getPartnerID());
              }
            } else {
              sum = ProfileStore.getProfileSummaryFromCache(ownerID);
            }
          } catch (ProfileStoreException pEx) {
            //silently fail.
          }
          if (sum == null) {
            sum = ProfileStore.getProfileSummaryByNameFromCache(cd.getOwnerDisplayName());
            if (sum == null) {
                // Owner does not exist
                if ( ServerManager.isCloudMode() ) {
                  if (!Strings.isEmpty(cd.getOwnerDisplayName())) {
                    msg = SystemLog2.clientFormat(6, 1194, cd.getOwnerDisplayName());
                    message = createImportMessage("security", partnerID, partnerName, DataConstants.IMPORT_MSG_WARNING, msg, null, print);

                    response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.ERROR, "partner", partnerID, partnerName));
                  }
                  continue;
                } else {
                  throw new Exception(SystemLog2.clientFormat(6, 1194, cd.getOwnerDisplayName()));
                }
            } else {
              msg = SystemLog2.clientFormat(6, 1195, cd.getOwnerDisplayName(), ownerID, sum.getProfileID());
              message = createImportMessage("security", cd.getOwnerID(), cd.getOwnerDisplayName(), DataConstants.IMPORT_MSG_WARNING, msg, null, print);

              response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.WARNING, "partner", cd.getOwnerID(), cd.getOwnerDisplayName()));
              ownerID = sum.getProfileID();
            }
          }
        }

        // Certificates exported with an owner id that was remapped by name take the local owner
        // id.
        if (!ownerID.equals(cd.getOwnerID())) {
          cd.setOwnerID(ownerID);
        }
        if ("default".equals(partnerID)) {
          // don't check partner if it is default
          continue;
        }

        // partner checking
        try {
          if (sim) {
            Profile prf = simulatedProfileCache.get(partnerID);
            if (prf != null) {
              sum = new ProfileSummary();
              sum.setCorporationName(prf.getCorporation().toString());
              sum.setProfileID(prf.getCorporation().getPartnerID());
            }
          } else {
            sum = ProfileStore.getProfileSummaryFromCache(partnerID);
          }
        } catch (ProfileStoreException pEx) {
          //silently fail.
        }
        // Here sum can still hold the value from an earlier lookup if the simulated cache had no
        // entry for partnerID.
        if (sum == null) {
          sum = ProfileStore.getProfileSummaryByNameFromCache(cd.getParnterDisplayName());
          if (sum != null) {
            msg = SystemLog2.clientFormat(6, 1197, cd.getOwnerDisplayName(), cd.getParnterDisplayName(), partnerID, sum.getProfileID());
            message = createImportMessage("security", cd.getOwnerID(), cd.getOwnerDisplayName(), DataConstants.IMPORT_MSG_WARNING, msg, null, print);

            response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.WARNING, "partner", cd.getPartnerID(), cd.getParnterDisplayName()));
              // Only the certificate's partner id changes here; the section key is renamed only
              // for partners recorded in idmap.
              cd.setPartnerID(sum.getProfileID());
          } else {
            if ( ServerManager.isCloudMode() ) {
              if (!Strings.isEmpty(cd.getParnterDisplayName())) {
                msg = SystemLog2.clientFormat(6, 1196, cd.getOwnerDisplayName(), cd.getParnterDisplayName(), cd.getParnterDisplayName());
                message = createImportMessage("security", partnerID, cd.getOwnerDisplayName(), DataConstants.IMPORT_MSG_WARNING, msg, null, print);
                response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.ERROR, "partner", cd.getPartnerID(), cd.getParnterDisplayName()));
              }
              continue;
            } else {
              throw new Exception(SystemLog2.clientFormat(6, 1196, cd.getOwnerDisplayName(), cd.getParnterDisplayName(), cd.getParnterDisplayName()));
            }
          }
        }
        //reset the values
        validatedOwner = false;
        ownerID = null;
      }
    }
    //now you need to rename partenrs in securities
    Enumeration idKeys = idmap.keys();
    String oldPartnerID = null;
    String newPartnerID = null;
    IData data1 = null;
    while (idKeys.hasMoreElements()) {
      oldPartnerID = (String) idKeys.nextElement();
      newPartnerID = (String) idmap.get(oldPartnerID);
      data1 = (IData) ValuesEmulator.get(data, oldPartnerID);//could be IData or hashtable
      // The old key is removed before the new one is added, so each partner appears under one id
      // only.
      ValuesEmulator.remove(data, oldPartnerID);
      ValuesEmulator.put(data, newPartnerID, data1);
    }
  }


}
