package com.wm.app.tn.data;

import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlAssetProperty;
import com.webmethods.deployer.common.cipher.CipherUtil;
import com.wm.app.tn.deployer.RepoToRuntimeUtil;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.exception.CommandLineException;
import com.wm.app.tn.profile.Destination;
import com.wm.app.tn.profile.ExtendedProfileField;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.profile.ProfileFieldMetaData;
import com.wm.app.tn.route.RoutingRule;
import com.wm.app.tn.util.FileUtils;
import com.wm.app.tn.util.I18NUtil;
import com.wm.data.IData;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.IDataCoder;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Import helpers that read command line options and data files, manage the
 * simulation caches, and apply routing rule, partner and destination settings
 * from deployable assets.
 */
public class Import {



    public enum ImportMessageSeverity {

        INFO("info"),
        WARNING("warning"),
        ERROR("error");

        private final String label;

        private ImportMessageSeverity(String label) {
            this.label = label;
        }

        /**
         * The label, not the constant name, is what addExtendedImportDetails stores as the
         * severity.
         */
        public String toString() {
            return label;
        }
    }

    public enum ImportMessageStatus {

        ADDED("added"),
        UPDATED("updated"),
        SKIPPED("skipped"),
        MISSING_DEPENDENCY("missing-dependency"),
        CONFLICT("conflict"),
        CRITICAL("critical"),
        IGNORED("ignored");

        private final String label;

        private ImportMessageStatus(String label) {
            this.label = label;
        }

        /**
         * The label, not the constant name, is what addExtendedImportDetails stores as the import
         * status.
         */
        public String toString() {
            return label;
        }
    }
    
    private static Hashtable<String, Profile> simulatedProfileCache = null;

    private static Hashtable<String, Profile> dlsSimulatedProfileCache = null;

    private static Hashtable<String, BizDocAttribute> simulatedAttributesCache = null;

    private static Hashtable<String, BizDocType> simulatedDocTypesCache = null;

    private static Hashtable<String, String> dlsSimulatedDocTypesCache = null;

    private static Hashtable<Integer, String> simulatedExtIdtypesCache = null;

    private static Hashtable<Integer, String> simulatedContactTypesCache = null;

    private static Hashtable<Integer, String> simulatedBinaryTypesCache = null;

    private static Hashtable<Short, String> simulatedFieldGroupCache = null;

    private static Hashtable<String, Short> revSimulatedFieldGroupCache = null;

    private static Hashtable<String, String> simulatedProfGroupCache = null;
    
    private static Hashtable<String, String> simulatedProcRuleCache = null;
    
    private static Hashtable<String, RoutingRule> simulatedProcRuleCache1 = null;

    private static Hashtable<String, String> revSimulatedProfGroupCache = null;

    private static Hashtable<String, ProfileFieldMetaData> simulatedFieldDefCache = null;

    private static Hashtable<String, ExtendedProfileField> simulatedExtFieldCache = null;
    
    private static Hashtable<String, Integer> revSimulatedBinaryTypesCache = null;
    
    private static Hashtable<String, Integer> revSimulatedContactTypesCache = null;
    
    private static Hashtable<String, Integer> revSimulatedExtIdtypesCache = null;
    
    private static Hashtable<String, String> simulatedDLSRulesCache = null;
    
    /**
     * Passed as the status of the CommandLineException raised for an invalid zip content. The
     * field is public and not final.
     */
    public static int STATUS_ERROR = 3;
    
    /**
     * Gets the command line options.
     *
     * @param args
     *            the args
     * @return the command line options, or null if they are invalid
     */
    public static Map getCommandLineOptions(String[] args) {
        Map<String, Object> options = new HashMap<String, Object>();
        String fileName = null, fileType = null;
        // args[0] is not read here. args[1] must name the input type and args[2] the data file.
        if (args.length < 3) {
            print("Invalid command line options");
            printCommandLineHelp();
            return null;
        }
        // The type flag is matched ignoring case, but the trailing flags must match exactly.
        if (I18NUtil.isEqualIgnoreCase(args[1], "-bin")) {
            options.put("importType", "bin");
        } else if (I18NUtil.isEqualIgnoreCase(args[1], "-xml")) {
            options.put("importType", "xml");
        } else if (I18NUtil.isEqualIgnoreCase(args[1], "-zip")) {
            options.put("importType", "zip");
        } else {
            print("Invalid command line option : " + args[1]);
            printCommandLineHelp();
            return null;
        }
        options.put("importDataFileName", args[2]);
        String force = "false", replaceRuleList = "false", dbop = "false";
        // Repeating a flag is harmless. Any unknown flag makes the whole result null.
        for (int i = 3; i < args.length; i++) {
            if (args[i].equals("-db")) {
                dbop = "true";
            } else if (args[i].equals("-replaceRulelist")) {
                replaceRuleList = "true";
            } else if (args[i].equals("-force")) {
                force = "true";
            } else {
                print("Invalid command line option : " + args[i]);
                printCommandLineHelp();
                return null;
            }
        }
        // Every option value is stored as the string "true" or "false", not as a Boolean. "all" is
        // always "true".
        options.put("all", "true");
        options.put("force", force);
        options.put("replaceRuleList", replaceRuleList);
        options.put("dbop", dbop);

        return options;
    }

    /**
     * Prints the command line help.
     */
    private static void printCommandLineHelp() {
        print("\nUsage: tnimport INFILE OPTIONS\n" + "       OR\n"
                + "       tnimport OPTIONSFILE\n" + "\n" + "  INFILE is one of the following:\n"
                + "    -bin <binfile> (imports from binary file)\n" + "    -xml <xmlfile> (imports from xml file)\n"
                + "    -zip <zipfile> (imports from zip file)\n" + "\n"

                + "  OPTIONS are among the following:\n" + "    -db (actually write data to datastore)\n"

                + "    -force\n" + "       Applies to inserting ID'd data only (attributes,\n"
                + "       types, profile field defs, profiles, tpas).  If an item\n"
                + "       exists in the database with the same ID, overwrite\n"
                + "       it (default is to fail).\n"

                + "    -replaceRulelist\n"
                + "       Applies only to inserting routing rules. With this option,\n"
                + "       imported routing rules COMPLETELY REPLACE the rules\n"
                + "       in the system datastore.  Without this option, the new\n" + "       rules are appended to the end of the existing list.\n"
                + "\n"
                + "  OPTIONSFILE (optional) is:\n"
                + "    -file <options file> (xml file that contains the import options.\n"
                + "                          For a sample file, refer to TNImport.xml located\n"
                + "                          in Integration Server directory/packages/WmTN/bin)\n");
        print(""); // White space line

        print("The type file should be a persisted IData, as per the tnexport\n"
                + "utility.\n\n" + "Running without the '-db' option will simply load and\n"
                + "print the data in your file (useful for testing).  With the\n" + "'-db' option specified, this program will attempt to insert\n"
                + "your data into the datastore.\n");
    }

  
    /**
     * Reads the Data File
     *
     * @return IData
     * @throws Exception
     */
    private static IData readDataFile(String serverDir, Map properties) throws Exception {

        String fileName = (String) properties.get("importDataFileName");
        StringBuffer filepath = new StringBuffer();
        File file = null;
        // A bare file name is resolved against the WmTN bin directory
        if (fileName.indexOf('/') == -1 && fileName.indexOf('\\') == -1) {
            // For example, "data.bin" becomes serverDir + "/packages/WmTN/bin/data.bin".
            filepath.append(serverDir).append("/packages/WmTN/bin/").append(fileName);
        } else {
            filepath.append(fileName);
        }
        String type = (String) properties.get("importType");
        File f = new File(filepath.toString());
        IData data;
        IDataCoder coder = null;
        try {
            if ("zip".equals(type)) {
                file = FileUtils.readZipFile(f);
                // A zip must yield a .bin or .xml file; anything else fails with STATUS_ERROR.
                if (!"bin".equalsIgnoreCase(FileUtils.getFileExtension(file))
                        && !"xml".equalsIgnoreCase(FileUtils.getFileExtension(file))) {
                    print("Not a valid file. Please provide the proper one.");
                    throw new CommandLineException("Not a valid file. Please provide the proper one.", STATUS_ERROR);
                }
            } else {
                file = f;
            }
            // A ".bin" extension always selects the binary coder, whatever the import type. The
            // XML coder is used for type "xml" or a ".xml" extension. Otherwise no coder is chosen
            // and null is returned.
            if (!"bin".equals(type) && !"bin".equalsIgnoreCase(FileUtils.getFileExtension(file))) {
                if ("xml".equals(type) || "xml".equalsIgnoreCase(FileUtils.getFileExtension(file))) {
                    coder = new IDataXMLCoder();
                }
            } else {
                coder = new IDataBinCoder();
            }
            data = coder != null ? coder.readFromFile(file) : null;
            return data;
        } finally {
            // Removes the file taken from the zip and then its parent directory. File.delete
            // leaves a directory in place if it is not empty. If readZipFile throws, file is still
            // null and nothing is deleted.
            if ("zip".equals(type) && file != null) {
                file.delete();
                file.getParentFile().delete();
            }
        }
    }

    /**
     *
     * initializes data cache
     */
    private static void initializeCache() {

        // The caches are static and shared by all callers. Each call replaces them with new empty
        // tables, so entries from an earlier run are dropped.
        simulatedProfileCache = new Hashtable<String, Profile>();
        dlsSimulatedProfileCache = new Hashtable<String, Profile>();
        simulatedAttributesCache = new Hashtable<String, BizDocAttribute>();
        simulatedDocTypesCache = new Hashtable<String, BizDocType>();
        dlsSimulatedDocTypesCache = new Hashtable<String, String>();
        simulatedExtIdtypesCache = new Hashtable<Integer, String>();
        simulatedContactTypesCache = new Hashtable<Integer, String>();
        simulatedBinaryTypesCache = new Hashtable<Integer, String>();
        simulatedFieldGroupCache = new Hashtable<Short, String>();
        revSimulatedFieldGroupCache = new Hashtable<String, Short>();
        simulatedProfGroupCache = new Hashtable<String, String>();
        simulatedProcRuleCache = new Hashtable<String, String>();
        simulatedProcRuleCache1 = new Hashtable<String, RoutingRule>();
        revSimulatedProfGroupCache = new Hashtable<String, String>();
        simulatedFieldDefCache = new Hashtable<String, ProfileFieldMetaData>();
        simulatedExtFieldCache = new Hashtable<String, ExtendedProfileField>();
        revSimulatedBinaryTypesCache = new Hashtable<String, Integer>();
        revSimulatedContactTypesCache = new Hashtable<String, Integer>();
        revSimulatedExtIdtypesCache = new Hashtable<String, Integer>();
        simulatedDLSRulesCache = new Hashtable<String, String>();

    }

    /**
     * Cleans up the cache references
     */
    private static void cleanUpCache() {

        // After this, every cache is null until initializeCache runs again, so a lookup in between
        // throws NullPointerException.
        simulatedProfileCache = null;
        dlsSimulatedProfileCache = null;
        simulatedAttributesCache = null;
        simulatedDocTypesCache = null;
        dlsSimulatedDocTypesCache = null;
        simulatedExtIdtypesCache = null;
        simulatedContactTypesCache = null;
        simulatedBinaryTypesCache = null;
        simulatedFieldGroupCache = null;
        revSimulatedFieldGroupCache = null;
        simulatedProfGroupCache = null;
        simulatedProcRuleCache = null;
        simulatedProcRuleCache1 = null;
        revSimulatedProfGroupCache = null;
        simulatedFieldDefCache = null;
        simulatedExtFieldCache = null;
        revSimulatedBinaryTypesCache = null;
        revSimulatedContactTypesCache = null;
        revSimulatedExtIdtypesCache = null;
        simulatedDLSRulesCache = null;

    }

    /**
     * Replaces the variable value of the Routing rule deployable asset
     *
     * @return True : If successful
     */
    private static boolean replaceRuleVariables(List<ExtendedImportMessage> response, RoutingRule rule, List<AcdlAsset> acdlAssets, boolean print) {

        boolean success = true;
        List<AcdlAssetProperty> properties = null;
        if (acdlAssets != null && acdlAssets.size() > 0) {

            for (AcdlAsset acdlAsset : acdlAssets) {
                // The rule is matched to the first asset whose display name equals the rule name.
                // With no match, the rule is left as it is and true is returned.
                if (rule.getName().equals(acdlAsset.getDisplayName())) {
                    properties = acdlAsset.getProperties();
                    break;
                }
            }
            if (properties != null && properties.size() > 0) {
                for (AcdlAssetProperty property : properties) {
                    if (property.getName().equals("Processing Rule Status")) {
                        boolean isEnabled = true;
                        String status = (String) property.getValues().get(0);
                        // The check is case sensitive after trimming, so "Enabled" is rejected,
                        // even though the disabled test below ignores case. Only the first value
                        // of the property is read.
                        if (status == null || !(status.trim().equals("enabled") || status.trim().equals("disabled"))) {
                            // Set error in import message;
                            success = false;
                            ExtendedImportMessage message = createImportMessage("processingrule", rule.getID(), rule.getName(), DataConstants.IMPORT_MSG_ERROR, SystemLog2.serverFormat(2, 1177), null, print);
                            response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
                            
                            // After a CRITICAL error, the remaining properties of the asset are
                            // not processed and false is returned.
                            break;
                        } else {
                            if (status.trim().equalsIgnoreCase("disabled")) {
                                isEnabled = false;
                            }
                            rule.setDisabled(!isEnabled);
                        }

                    }
                }

            }

        }

        return success;
    }

    /**
     * Replaces the variable value of the partner profile deployable asset
     *
     * @return True : If successful
     */
    private static boolean replacePartnerVariables(List<ExtendedImportMessage> response, Profile profile, List<AcdlAsset> acdlAssets, boolean print) throws Exception {

        boolean success = true;
        String id = profile.getCorporation().getPartnerID(), name = profile.getDisplayName();
        String orgUnitName = null;
        List<AcdlAssetProperty> properties = null;
        if (acdlAssets != null && acdlAssets.size() > 0) {
            for (AcdlAsset acdlAsset : acdlAssets) {
                String[] assetInfo = RepoToRuntimeUtil.parseAsset(acdlAsset.getName());
                String[] assetName = RepoToRuntimeUtil.decodeAssetName(assetInfo[2]);
                if (!profile.getCorporation().getCorporationName().equals(assetName[0])) {
                    continue;
                }
                if (assetName[1] != null && assetName[1].trim().length() == 0) {
                    assetName[1] = null;
                }
                if (profile.getCorporation().getOrgUnitName() != null && profile.getCorporation().getOrgUnitName().trim().length() == 0) {
                    orgUnitName = null;
                } else {
                    orgUnitName = profile.getCorporation().getOrgUnitName();
                }
                // Skip the asset unless both org unit names are null or both are equal. Blank
                // names were turned into null on both sides above, so blank and null count as the
                // same.
                if (!(assetName[1] == null && orgUnitName == null) && !(assetName[1] != null && orgUnitName != null && assetName[1].equals(orgUnitName))) {
                    continue;
                }
                properties = acdlAsset.getProperties();
                // Only the first asset matching both corporation name and org unit is used.
                break;
            }
            if (properties != null && properties.size() > 0) {
                for (AcdlAssetProperty property : properties) {
                    if (property.getName().equals("Partner Profile Status")) {
                        String status = (String) property.getValues().get(0);
                        String dbStatus = null;
                        // "active" is accepted only in lower case after trimming, while "inactive"
                        // is accepted in any case. Both are stored capitalised.
                        if (status == null || !(status.trim().equals("active") || status.trim().equalsIgnoreCase("inactive"))) {
                            success = false;
                            // Set error in the response
                            ExtendedImportMessage message = createImportMessage("partner", id, name, DataConstants.IMPORT_MSG_ERROR, SystemLog2.serverFormat(2, 1177), null, print);
                            response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));

                            // An invalid status stops the loop. Destination properties listed
                            // after it are not applied, while those before it already changed the
                            // profile.
                            break;
                        } else {
                            if ("active".equals(status.trim())) {
                                dbStatus = "Active";
                            } else if ("inactive".equalsIgnoreCase(status.trim())) {
                                dbStatus = "Inactive";
                            }
                            profile.getCorporation().setStatus(dbStatus);
                        }
                    } else {
                        // Every property other than the status is treated as a destination
                        // setting.
                        replaceDestInProfile(profile, property);
                    }
                }

            }

        }
        return success;
    }

    /**
     * Replaces the partner profile destinations with values from the deployable asset
     *
     * @param profile
     *            the partner profile to update
     * @param property
     *            the asset property in the form "delivery name:token"
     */
    private static void replaceDestInProfile(Profile profile, AcdlAssetProperty property) throws Exception {
        String deliveryName = null, host = null, port = null, uname = null, passwd = null, propName;
        String protocol = null;
        boolean isPrimary = false;

        propName = property.getName();
        // The property name must contain ':', or substring throws; the text before the last ':' is
        // the delivery name and the text after it is the field token. For example, "Primary
        // HTTPS:Port" gives delivery "Primary HTTPS", token "Port", protocol "HTTPS" and isPrimary
        // true.
        deliveryName = propName.substring(0, propName.lastIndexOf(":"));
        if ("Primary HTTP".equals(deliveryName) || "Secondary HTTP".equals(deliveryName)) {
            protocol = "HTTP";
        } else if ("Primary HTTPS".equals(deliveryName) || "Secondary HTTPS".equals(deliveryName)) {
            protocol = "HTTPS";
        } else if ("Primary FTP".equals(deliveryName) || "Secondary FTP".equals(deliveryName)) {
            protocol = "FTP";
        } else if ("Primary FTPS".equals(deliveryName) || "Secondary FTPS".equals(deliveryName)) {
            protocol = "FTPS";
        } else if ("Primary SFTP".equals(deliveryName) || "Secondary SFTP".equals(deliveryName)) {
            protocol = "SFTP";
        } else {
            // An unrecognised delivery name is matched against destination protocols as it stands,
            // and setPrimary is skipped for it further down.
            protocol = deliveryName;
        }
        if ("Primary HTTP".equals(deliveryName) || "Primary HTTPS".equals(deliveryName) || "Primary FTP".equals(deliveryName) || "Primary FTPS".equals(deliveryName)
                || "Primary SFTP".equals(deliveryName)) {
            isPrimary = true;
        }

        // Each property carries one token, so at most one of host, port, uname and passwd is
        // non-null per call.
        if ("Host".equals(propName.substring(propName.lastIndexOf(":") + 1, propName.length()))) {
            host = (String) property.getValues().get(0);
        } else if ("Port".equals(propName.substring(propName.lastIndexOf(":") + 1, propName.length()))) {
            port = (String) property.getValues().get(0);
        } else if ("User Name".equals(propName.substring(propName.lastIndexOf(":") + 1, propName.length()))) {
            uname = (String) property.getValues().get(0);
        } else if ("Password".equals(propName.substring(propName.lastIndexOf(":") + 1, propName.length()))) {
            // Only the password value is decrypted before it is stored on the destination.
            passwd = CipherUtil.decrypt((String) property.getValues().get(0));
        }
        Enumeration dests = profile.getDestinations();
        while (dests.hasMoreElements()) {
            Destination dest = (Destination) dests.nextElement();
            // Only the first destination whose protocol matches, ignoring case, is updated,
            // because of the break below. A null, empty or blank value leaves that destination's
            // field unchanged.
            if (protocol.equalsIgnoreCase(dest.getProtocol())) {
                if (host != null && host.trim().length() > 0) {
                    dest.setHost(host);
                } else if (port != null && port.trim().length() > 0) {
                    dest.setPort(port);
                } else if (uname != null && uname.trim().length() > 0) {
                    dest.setUser(uname);
                } else if (passwd != null && passwd.trim().length() > 0) {
                    dest.setPassword(passwd);
                }
                // Only the five known protocols get the primary flag. Secondary deliveries set it
                // to false.
                if ("HTTP".equals(protocol) || "HTTPS".equals(protocol) || "FTP".equals(protocol)
                        || "FTPS".equals(protocol) || "SFTP".equals(protocol)) {
                    dest.setPrimary(isPrimary);
                }
                break;
            }
        }

    }

    /**
     * Sets the import status and severity on an import message
     *
     * @param message
     * @param importStatus
     * @param importSeverity
     * @return the same message
     */
    private static ExtendedImportMessage addExtendedImportDetails(ExtendedImportMessage message, ImportMessageStatus importStatus, ImportMessageSeverity importSeverity) {
        // Mutates and returns the same message, so the result can be added to a response list
        // directly.
        message.setSeverity(importSeverity.toString());
        message.setImportStatus(importStatus.toString());
        return message;
    }

    /**
     * Sets the import status, severity and referring asset on an import message
     *
     * @param message
     * @param importStatus
     * @param importSeverity
     * @param referenceAssetType
     * @param referenceAssetId
     * @param referenceAssetName
     * @return the same message
     */
    private static ExtendedImportMessage addExtendedImportDetails(ExtendedImportMessage message, ImportMessageStatus importStatus, ImportMessageSeverity importSeverity, String referenceAssetType,
            String referenceAssetId, String referenceAssetName) {
        // The referring asset is recorded as a new ImportMessage built from the type, id and name.
        // Status and severity are then set as in the shorter overload.
        ImportMessage referredBy = new ImportMessage(referenceAssetType, referenceAssetId, referenceAssetName);
        message.setReferredBy(referredBy);
        return addExtendedImportDetails(message, importStatus, importSeverity);
    }
}
