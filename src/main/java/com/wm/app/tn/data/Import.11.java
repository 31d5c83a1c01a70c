package com.wm.app.tn.data;

import com.wm.app.tn.cache.impl.EhCacheManager;
import com.wm.app.tn.db.BizDocAttributeStore;
import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.db.Counter;
import com.wm.app.tn.db.DLSOperations;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.Embedded;
import com.wm.app.tn.db.SQLStatements;
import com.wm.app.tn.db.SQLWrappers;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.exception.CommandLineException;
import com.wm.app.tn.manage.ServerManager;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.profile.ProfileDictionary;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.route.RoutingRuleStore;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.Base64;
import com.wm.util.text.Strings;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class Import {
	/**
	 * These four caches stay null until assigned elsewhere. simulateAddDLS reads all of them
	 * without a null check, so they must be set before it runs.
	 */
	private static Hashtable<String, Profile> dlsSimulatedProfileCache= null;
	private static Hashtable<String, String> dlsSimulatedDocTypesCache = null;
	private static Hashtable<String, String> simulatedProcRuleCache = null;
	private static Hashtable<String, String> simulatedDLSRulesCache = null;
	
	public static int STATUS_INSERT = 1;
	public static int STATUS_UPDATE = 2;
	public static int STATUS_ERROR = 3;

	/*
	 * Checks a DLS rule for import without storing it; the transaction is
	 * committed only when no errors were found.
	 */
	private static DLSOperations.AddResults simulateAddDLS(IData add, boolean update)
			throws SQLException {
		Connection conn = Datastore.getConnection();
		boolean done = false;
		String[] errors = null;
		String ruleID = null;
		try {
			Vector<String> tempErrors = new Vector<String>();
			conn.setAutoCommit(false);

			String ruleName = null;
			String allowAny = null;
			String allowSelf = null;
			String allowAllTransactions = null;
			String allowAllProcessingRules = null;
			String excludePartners = null;
			String excludeDocTypes = null;
			String excludeProcessingRules = null;
			String description = null;
			IData[] rolesPerms = null;
			Object[] partners = null;
			Object[] groups = null;
			Object[] bizDocTypeDefs = null;
			Object[] processingRules = null;
			
			IDataCursor cur = add.getCursor();
			if (cur.first("RuleName")) {
				ruleName = (String) cur.getValue();
			}
			if (cur.first("AllowAny")) {
				allowAny = (String) cur.getValue();
			}
			if (cur.first("AllowSelf")) {
				allowSelf = (String) cur.getValue();
			}
			if (cur.first("AllowAllTransactions")) {
				allowAllTransactions = (String) cur.getValue();
			}
			if (cur.first("AllowAllProcessingRules")) {
				allowAllProcessingRules = (String) cur.getValue();
			}
			if (cur.first("excludePartners")) {
				excludePartners = (String) cur.getValue();
			}
			if (cur.first("excludeDocTypes")) {
				excludeDocTypes = (String) cur.getValue();
			}
			if (cur.first("excludeProcessingRules")) {
				excludeProcessingRules = (String) cur.getValue();
			}
			if (cur.first("Description")) {
				description = (String) cur.getValue();
			}
			if (cur.first("Partners")) {
				partners = (Object[]) cur.getValue();
			}
			if (cur.first("ProfileGroups")) {
				groups = (Object[]) cur.getValue();
			}
			if (cur.first("RoleInfo")) {
				rolesPerms = (IData[]) cur.getValue();
			}
			if (cur.first("BizDocTypeDefs")) {
				bizDocTypeDefs = (Object[])cur.getValue();
			}
			if (cur.first("ProcessingRules")) {
				processingRules = (Object[])cur.getValue();
			}
			cur.destroy();

			if (ruleName != null) {
				ruleID = Counter.next();
				// The lookup checks rules already accepted in this batch before the datastore, so
				// a later entry can see an earlier one.
				ruleID = simulatedDLSRulesCache.get(ruleName);
				if (ruleID == null) {
					ruleID = DLSOperations.getRuleID(ruleName);
				}
				
				// An existing rule is an error only when update is false.
				if (ruleID != null && !update) {
					tempErrors.add(SystemLog2.clientFormat(3, 4339, ruleName));
				} else {
					if (ruleID != null) {
						//This is needed so that rules importing in the same batch will be resolved correctly
						simulatedDLSRulesCache.put(ruleName, ruleID);
					}
					// Roles are checked only for a rule that already exists, which on this branch
					// also means update is true.
					if (ruleID != null && rolesPerms != null) {
						for (IData rolePerm : rolesPerms) {
							IDataCursor curRP = rolePerm.getCursor();
							String roleName = null;
							String[] perm = null;
							if (curRP.first("RoleName")) {
								roleName = (String) curRP.getValue();
							}
							if (curRP.first("Permissions")) {
								perm = (String[]) curRP.getValue();
							}
							curRP.destroy();
							if (roleName != null) {
								String ruleRoleID = Counter.next();
								ruleRoleID = DLSOperations.getRuleRoleID(conn, roleName, ruleID);
								if (ruleRoleID != null && !update) {
									tempErrors.add(SystemLog2.clientFormat(3, 4340, roleName));
								} else if (perm == null){
									tempErrors.add(SystemLog2.clientFormat(3, 4431, ruleName, roleName));
								}
							} else {
								tempErrors.add(SystemLog2.clientFormat(3, 4432, ruleName));
							}
						}
					}
				}
				
				// The partner, doc type and processing rule checks run even after a name error, so
				// one call reports every problem it finds.
				if (partners != null) {
					for (Object partner : partners) {
						if (partner instanceof IData) {
							IDataCursor pcur = ((IData)partner).getCursor();
							// Entries that are not IData, or that have no "ID" key, are skipped
							// without an error.
							if (pcur.first("ID")) {
								String corp = null;
								String org = null;
								if (pcur.first("CorporationName")) {
									// Corporation and org unit names arrive Base64 encoded as
									// UTF-8.
									corp = Base64.decodeUTF8((String)pcur.getValue());
								}
								if (pcur.first("OrgUnitName")) {
									org = Base64.decodeUTF8((String)pcur.getValue());
								}

								String partnerid = null;
								// The simulated cache is keyed by corporation name only. The org
								// unit is used only in the datastore fallback.
								Profile prof = dlsSimulatedProfileCache.get(corp);
								if (prof != null) {
									partnerid = prof.getCorporation().getPartnerID();
								}
								if (partnerid == null) {
									partnerid = DLSOperations.fetchPartnerID(conn, corp, org);
								}
								if (partnerid == null) {
									tempErrors.add(SystemLog2.clientFormat(3, 4433, ruleName, corp));
								}
							}
							pcur.destroy();
						}
					}
				}
				
				if (bizDocTypeDefs != null) {
					for (Object bizDocTypeDef : bizDocTypeDefs) {
						if (bizDocTypeDef instanceof IData) {
							IDataCursor pcur = ((IData)bizDocTypeDef).getCursor();
							if (pcur.first("ID")) {
								String dName = null;
								if (pcur.first("DocTypeName")) {
									dName = (String) pcur.getValue();
								}

								String bid = dlsSimulatedDocTypesCache.get(dName);
								if (bid == null) {
									bid = DLSOperations.fetchBizDocTypeDefID(conn, dName);
								}
								if (bid == null) {
									tempErrors.add(SystemLog2.clientFormat(3, 4434, ruleName, dName));
								}
							}
							pcur.destroy();
						}
					}
				}
				
				if (processingRules != null) {
					for (Object procRule : processingRules) {
						if (procRule instanceof IData) {
							IDataCursor pcur = ((IData)procRule).getCursor();
							if (pcur.first("ID")) {
								String procRuleName = null;
								if (pcur.first("ProcessingRuleName")) {
									procRuleName = (String) pcur.getValue();
								}
								
								String rid = simulatedProcRuleCache.get(procRuleName);
								if (rid == null) {
									rid = DLSOperations.fetchProcessingRuleByID(conn, procRuleName);
								}
								if (rid == null) {
									tempErrors.add(SystemLog2.clientFormat(3, 4435, ruleName, procRuleName));
								}
							}
							pcur.destroy();
						}
					}
				}
			} else {
				tempErrors.add(SystemLog2.clientFormat(2, 1001, "DLSRuleName", "DLSRuleName"));
			}
			DLSOperations.AddResults retval = null;
			// Any error leaves done false, so the finally block rolls back. For a new rule, ruleID
			// is still null on success.
			if (tempErrors.size() > 0) {
				done = false;
				errors = new String[tempErrors.size()];
				tempErrors.copyInto(errors);
				retval = new DLSOperations.AddResults(errors);
			} else {
				done = true;
				retval = new DLSOperations.AddResults(ruleID);
			}
			return retval;
		} catch (SQLException sqlex) {
			// The handler may hand back another connection. That connection is the one rolled back
			// and released in finally.
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			// Auto-commit is restored before release, so the connection goes back in its default
			// mode whether it was committed or rolled back.
			if (conn != null) {
				if (done == true) {
					conn.commit();
				} else {
					conn.rollback();
				}
				conn.setAutoCommit(true);
				Datastore.releaseConnection(conn);
			}
		}
	}

	private static void simulateAddFP(IData modify) {
		String[] errors = null;
		Vector<String> errorsVec = new Vector<String>();
		IDataCursor modifyCur = null;
		Vector<ActivityLogEntry> logs = new Vector<ActivityLogEntry>();
		IData output = IDataFactory.create();
		IDataCursor outputCur = output.getCursor();
		IData[] associatedRoles = null;
		IDataCursor assoCur = null;
		int[] insertStatus = null;

		if (modify != null) {
			IData[] add = null;
			modifyCur = modify.getCursor();
			if (modifyCur.first("Add")) {
				add = (IData[]) modifyCur.getValue();
			}

			// An empty Add array is an error (4345), while a missing Add is ignored.
			if (add != null && add.length == 0) {
				String error = SystemLog2.clientFormat(3, 4345, null);
				errorsVec.add(error);
			} else if ((add == null) || (add.length == 0)) {
				// Do nothing
				;
			} else {
				insertStatus = new int[add.length];
				for (int k = 0; k < add.length; k++) {
					// insertStatus[k] holds the result for add[k], so AddResponse lines up with
					// the input order.
					insertStatus[k] = simulateAddFPops(add[k], errorsVec, logs);
				}

				// The response is written into the caller's modify document itself.
				ValuesEmulator.put(modify, "AddResponse", insertStatus);
			}

		} else {

			String error = SystemLog2.clientFormat(3, 4337, null);
			errorsVec.add(error);

		}

		errors = new String[errorsVec.size()];
		errorsVec.copyInto(errors);

		if (outputCur != null) {
			// errorMessages is always set, and is an empty array when nothing failed.
			outputCur.insertAfter("errorMessages", errors);
		}
		// The output is attached only when modify was given.
		if (modifyCur != null) {
			modifyCur.insertAfter("output", output);
		}

		if (outputCur != null) {
			outputCur.destroy();
		}
		if (modifyCur != null) {
			modifyCur.destroy();
		}
	}

	/*
	 * Returns whether the permission/role pair would be inserted or updated,
	 * or STATUS_ERROR when the lookup fails.
	 */
	private static int simulateAddFPops(IData add, Vector<String> errors,
			Vector<ActivityLogEntry> logs) {
		Connection conn = null;
		IDataCursor addCur = null;
		PreparedStatement stmt = null;
		PreparedStatement stmt1 = null;
		ResultSet rs = null;
		String permission = null;
		String role = null;
		// The method returns -1 when add is null.
		int status = -1;
		try {
			conn = Datastore.getConnection();
			if (add != null) {
				addCur = add.getCursor();
				if (addCur.first("Permission")) {
					permission = (String)addCur.getValue();
				}
				if (addCur.first("Role")) {
					role = (String)addCur.getValue();
				}

				String funcID = null;

				stmt1 = SQLStatements.prepareStatement(conn,
				"fp.insert.checkPermRoleAssociation");

				SQLWrappers.setCharString(stmt1, 1, permission);
				SQLWrappers.setCharString(stmt1, 2, role);

				rs = stmt1.executeQuery();
				// Any matching row means the permission and role are already associated. Only the
				// last row's value is kept.
				while (rs.next()) {
					funcID = rs.getString(1);
				}
				rs.close();
				SQLStatements.releaseStatement(stmt1);

				if(funcID==null)
					status = STATUS_INSERT;
				else status=STATUS_UPDATE;
			}
		} catch (SQLException sqlex) {
			// A SQL failure is recorded in errors and reported as STATUS_ERROR instead of being
			// thrown.
			status = STATUS_ERROR;
			Datastore.handleSQLException(conn, sqlex);
			String error = sqlex.getMessage();
			errors.add(error);
			return status;
		} finally {

			if (addCur != null) {
				addCur.destroy();
			}

			SQLStatements.releaseStatement(stmt);
			SQLStatements.releaseStatement(stmt1);
			if (conn != null) {
				Datastore.releaseConnection(conn);
			}
		}
		return status;
	}
	private static ExtendedImportMessage createImportMessage(String assetType, String id, String name, int messageType, boolean print){
		if(print){
			// The message is printed here, then built with print false so the inner overload does
			// not print it a second time.
			print(assetType, id, name, messageType, null, null);
			return createImportMessage(assetType, id, name, messageType, null, null, false);
		}
		return createImportMessage(assetType, id, name, messageType, null, null, print);
	}

	private static ExtendedImportMessage createImportMessage(String assetType, String id, String name, int messageType,int messageCode, boolean print){
		// The text comes from category 2 with no arguments.
		String message = SystemLog2.clientFormat(2, messageCode);
		return createImportMessage(assetType, id, name, messageType, message, null, print);
	}
	
	/*
	 * Reverses keys and elements in a hash
	 * @param in the Hashtable to reversed
	 * @return a reversed Hashtable
	 */
	static Hashtable reverseHash(Hashtable in) {
		// Keys must be Strings. If two keys share a value, only one survives, and which one
		// depends on Hashtable enumeration order.
		Hashtable out = new Hashtable();
		Enumeration e = in.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			out.put(in.get(key).toString(), key);
		}
		return out;
	}
	/*
	 * Converts the keys to upper case characters
	 * @param in the Hashtable to be updated
	 * @return a hashtable with updated keys
	 */
	static Hashtable updateKeysToUpperCase(Hashtable in) {
		// Keys that differ only in case collapse into one entry. toUpperCase uses the default
		// locale.
		Hashtable out = new Hashtable();
		Enumeration e = in.keys();

		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			out.put(key.toUpperCase(), in.get(key));
		}

		return out;
	}
	
	private static ExtendedImportMessage createImportMessage(String assetType, String id, String name, int messageType, String message, Throwable e, boolean print){
		// A null assetType yields null and prints nothing.
		if(assetType!=null){
			if(ServerManager.isCloudMode()){
				if(Strings.isEmpty(message)){
					if (messageType == DataConstants.IMPORT_MSG_INSERT) {
						message = SystemLog2.clientFormat(2, 27202);
					} else if (messageType == DataConstants.IMPORT_MSG_UPDATE) {
						message = SystemLog2.clientFormat(2, 27203);
					}
				}
				if(Strings.isEmpty(id)){
					id = "COULD_NOT_RESOLVE";
				}
				// Order matters: when name is empty, message is replaced first, and the next line
				// builds the name from that replaced message.
				message = Strings.isEmpty(name) ? SystemLog2.clientFormat(2, 27201, assetType,message) : message;
				name = Strings.isEmpty(name) ? SystemLog2.clientFormat(2, 27200, assetType,message) : name;
			}
			ExtendedImportMessage msg = new ExtendedImportMessage(assetType, id, name, messageType, message, null);
			// When printing, the exception goes to stderr and the message passed in is kept.
			// Otherwise the cause's message, or the exception's own, replaces it and the stack
			// trace is attached.
			if(!print){
				if(e!=null){
					msg.setMessage(e.getCause()!=null?e.getCause().getMessage(): e.getMessage());
					msg.setStackTrace(SystemLog2.getStackTrace(e)); 
				}
			}else{
				print(assetType, id, name, messageType, message, e);
			}
			return msg;
		}
		return null;
	}
	
	private static void print(String assetType, String id, String name, int messageType, String message, Throwable e){
		String assetDesc = null;
		if(assetType!=null){
			assetDesc = "["+assetType + "] id: "+ id+" :Name : "+ name;
		}
		// Inserts and updates print only the asset line. Errors, warnings and other types also
		// print the message and any stack trace.
		if(messageType==DataConstants.IMPORT_MSG_INSERT){
			print("Inserted : "+ assetDesc);
		}else if(messageType==DataConstants.IMPORT_MSG_UPDATE){
			print("Updated : "+ assetDesc);
		}else{
			if(messageType==DataConstants.IMPORT_MSG_ERROR){
				print("Error : "+ assetDesc);
			}else if(messageType==DataConstants.IMPORT_MSG_WARNING){
				print("Warning : "+assetDesc);
			}
			print(message);
			if(e!=null){
				print("Stack Trace Details : ");
				e.printStackTrace();
			}
		}
	}
	
	private static void print(String msg){
		System.err.println(msg);
	}
	
	public static void main(String[] args) {
		boolean dbop = false;
		boolean force = false;
		String replaceRuleList = null;
		try {
			Map options = processArgs(args);
			if(options!=null){
				// args[0] is the server root directory. It must be initialized before the data
				// file is read.
				EhCacheManager.enableExportUtil(true,args[0]);
				initTN(args[0],options);
				IData assetData = readDataFile(args[0], options);
				dbop = "true".equals(options.get("dbop"));
				force = "true".equals(options.get("force"));
				// The option value "true" is passed on as the "REPLACE_LIST" mode, and any other
				// value as null.
				if("true".equals(options.get("replaceRuleList"))){
					replaceRuleList = "REPLACE_LIST";
				}else{
					replaceRuleList = null;
				}
				boolean all = "true".equals(options.get("all"));
				// The asset filter applies only when "all" is not "true".
				if(!all){
					IData[] assetsFilter = (IData[])options.get("assets");
					if(assetsFilter!=null){
						assetData = AssetManager.createPartialData(assetData,assetsFilter);
					}
				}
				ProfileDictionary.init();
				IData output = installData(assetData, dbop, force, replaceRuleList, true, false, null);
				List<ExtendedImportMessage> messages = (List) ValuesEmulator.get(output,"importMessages");
				boolean status = true;
				// Reaching the first error is enough to report failure, so the rest of the
				// messages are not inspected.
				for (ExtendedImportMessage message : messages) {
					if(message.getStatus()==DataConstants.IMPORT_MSG_ERROR){
						print("\nError occurred while importing Trading Networks assets. Check the output for the assets that failed during import.");
						status = false;
						break;
					}
				}
				if (status) {
					print("\nTrading Networks assets imported successfully.");
				}
			}else{
				print("\nImport terminated....");
			}

		} catch(CommandLineException exc){
			// Command-line errors end the JVM with their own code. Other failures are printed, and
			// main returns normally.
			System.exit(exc.getErrorCode());
		} catch (Throwable e) {
			e.printStackTrace();
			print("\nImport terminated....");
		}
	}
	
	private static void initTN(String serverDir,Map options) throws Exception{
		// The embedded datastore must be initialized before the caches below load from it.
		Embedded.init(serverDir);
		print("*** initializing DB connection");		
		
		BizDocAttributeStore.fillCache(true);
		BizDocTypeStore.fillCache(true);
		RoutingRuleStore.load();
		ProfileStore.quietGetProfileStore();
	}
	
	/*
	 * Read the command line args check the validity.
	 * It is assumed that the first arg is the server root directory 
	 */
	private static Map processArgs(String[] args) throws Exception{
		Map options = null;
		// At least three arguments are needed: the server root, a flag, and a value.
		if(args.length < 3){
			printCommandLineHelp();
			return null;
		}
		if( "-f".equals(args[1]) || "-file".equals(args[1]) ){
			options = getOptionsFromFile(args);
		}else{
			options = getCommandLineOptions(args);
		}
		return options;
	}
	
	
	/*
	 * If a file is passed we will read the options from the file
	 */
	private static Map getOptionsFromFile(String[] args) throws Exception{
		HashMap options = new HashMap();
		String fileName = null;
		if("-f".equals(args[1]) || "-file".equals(args[1])){
			fileName = args[2];
			// A bare file name is resolved under the server root's packages/WmTN/bin directory.
			if(fileName.indexOf(File.separatorChar)==-1){
				fileName = args[0] + "/packages/WmTN/bin/" + fileName;
			}	
			print("Options file name : "+ fileName);
		}
		File optionsFile = new File(fileName);
		SAXBuilder builder = new SAXBuilder();
		// external entities are not resolved
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc = builder.build(optionsFile);
		if(doc!=null){
			Element root = doc.getRootElement();
			List<Element> optionElements = root.getChildren("option");
			for(Element option: optionElements){
				String param = option.getAttributeValue("name");
				// Any unknown option name rejects the whole file. A repeated option keeps its last
				// value.
				if(!"importDataFileName".equals(param) && !"importType".equals(param) 
						&& !"all".equals(param)
						&& !"force".equals(param)
						&& !"replaceRuleList".equals(param)
						&& !"dbop".equals(param)
						){
					print("Invalid option specified : "+ param);
					return null;
				}
				options.put(param, option.getValue());
			}
			// JDOM returns an empty list rather than null, so "assets" is always stored. With no
			// asset elements it is an empty array, which main still applies as a filter unless
			// "all" is "true".
			List<Element> assetOptions = root.getChildren("asset");
			if(assetOptions!=null){
				IData[] assets = new IData[assetOptions.size()];
				for(int i=0; i<assetOptions.size();i++){
					Element assetOption = assetOptions.get(i);
					assets[i] = IDataFactory.create();
					String assetType = assetOption.getAttributeValue("type");
					if(assetType == null){
						print("'type' attribute is not specified for 'asset' element. 'type' is mandatory.");
						return null;
					}
					ValuesEmulator.put(assets[i], "assetType", assetType);
					// all="true" on an asset overrides its ids.
					if("true".equals(assetOption.getAttributeValue("all"))){
						ValuesEmulator.put(assets[i], "all", "true");
					}else{
						Element id = assetOption.getChild("ids");
						if(id==null){
							print("'ids' element for the asset +'"+assetType+"' is empty or not speicfied.");
							print("Specify either ids or export all option for the asset type.");
							return null;
						}
						List<Element> idValues = id.getChildren("value");
						if(idValues==null || idValues.size()==0){
							print("'ids' element for the asset +'"+assetType+"' is empty or not specified.");
							print("Specify either ids or export all option for the asset type.");
							return null;
						}
						String[] ids = new String[idValues.size()];
						for(int j=0; j<ids.length; j++){
							ids[j] = idValues.get(j).getValue();
						}
						ValuesEmulator.put(assets[i], "ids",ids);
					}
				}
				options.put("assets", assets);
			}
		}
		return options;
	}
}
