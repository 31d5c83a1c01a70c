/*
 * Loads an exported asset bundle (XML, binary or zipped IData) and turns each asset category into
 * name-sorted summary records of id, name and dependency, for display and selection. readFromFile
 * decodes the stream with getDataFromFile, keeps it in importData and passes it to
 * readFromImportData. That method reads the version and the "depends" section first, then runs one
 * filter method per category with no search string and caches each result in an array field. In
 * cloud mode those filters also feed aggregateDependentBy, which builds a reverse map of what
 * depends on each asset, and formatDependentByAssets reshapes that map once every filter has run.
 * getAssets re-runs one filter with a search pattern, and the createBinaryFor methods copy chosen
 * assets out of importData and return them as a Base64 string.
 */
package com.wm.app.tn.portal;

import com.wm.app.tn.archive.ScheduledArchivalService;
import com.wm.app.tn.data.AssetManager;
import com.wm.app.tn.delivery.DeliveryQueue;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.manage.ServerManager;
import com.wm.app.tn.profile.ProfileFieldMetaData;
import com.wm.app.tn.route.RoutingRule;
import com.wm.app.tn.route.RoutingRuleList;
import com.wm.app.tn.tpa.TPA;
import com.wm.app.tn.tpa.TPATemplateDef;
import com.wm.app.tn.util.B2BCloud;
import com.wm.app.tn.util.FileUtils;
import com.wm.app.tn.util.I18NUtil;
import com.wm.app.tn.util.SortedIDataList;
import com.wm.app.tn.util.StringUtil;
import com.wm.data.BasicIDataCodable;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.IDataCoder;
import com.wm.util.coder.IDataXMLCoder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Holds one imported bundle at a time: each read replaces the cached arrays, the dependency
 * section and the reverse dependency map, so results from two bundles are never mixed.
 */
public class ImportUtility {

    /**
     * Partner summaries, each with id = partner ID, name = corporation display name, and
     * dependency; null when the bundle has no profiles or none could be read.
     */
    private IData[] profiles = null;

	/**
	 * Profile group summaries: name is the group's key in the bundle and id is the string value
	 * stored under it.
	 */
	private IData[] profileGroups = null;

	/**
	 * Queue summaries: id is the queue name and name is the display text with a Private or Public
	 * Queue suffix built in filterQueues.
	 */
	private IData[] queues = null;

	private IData[] fieldGroups = null;

	private IData[] fieldDefs = null;

	/**
	 * External ID type summaries: name is the key and id is the Integer code under that key, as a
	 * string.
	 */
	private IData[] iDTypes = null;

	private IData[] contactTypes = null;

	private IData[] binaryTypes = null;

	/**
	 * Document type summaries, built from either BizDocType entries or codable entries carrying
	 * TypeID and TypeName.
	 */
	private IData[] tnDocTypes = null;

	private IData[] docAttributes = null;

	/**
	 * Processing rule summaries, with id and name taken from each RoutingRule.
	 */
	private IData[] procRules = null;

	/**
	 * TPA summaries, named "agreementID - sender - receiver" so that a search can match any of the
	 * three parts.
	 */
	private IData[] tpas = null;

	private IData[] tpatemplates = null;

	/**
	 * Summaries built from the bundle's "dls" records, using their RuleID and RuleName values.
	 */
	private IData[] dls = null;

	/**
	 * Functional permission summaries, named by the permission's import name followed by " - " and
	 * the role.
	 */
	private IData[] fp = null;

	private IData[] archiveSchedules = null;

	/**
	 * The bundle's "depends" section, keyed first by asset type and then by asset id, each leaf an
	 * IData[] of what that asset depends on. The filter methods read it, so it must be set before
	 * they run.
	 */
	private IData dependency = null;

	/**
	 * Reverse dependency map. While the filters run it is keyed type, then id, then a Map from
	 * depending asset type to a list of {id, name}; after formatDependentByAssets each type key
	 * holds an IData[] instead.
	 */
	private IData dependentBy = null;

	/**
	 * True once dependentBy has been reshaped; aggregateDependentBy checks it so that later filter
	 * calls from getAssets do not add entries to the already formatted map.
	 */
	private boolean dependentByFormatted = false;

	/**
	 * Stays -1 when the bundle has no version entry or the value cannot be parsed; minorVersion
	 * follows the same rule.
	 */
	private int majorVersion = -1;
	private int minorVersion = -1;

	/**
	 * Set only by readFromFile. getAssets and every createBinaryFor method read this field, so
	 * they see nothing after a call to readFromImportData alone.
	 */
	private IData importData = null;

  /**
   * Used both as the second decoding attempt in getDataFromFile and to encode the output of
   * getB64String.
   */
  public IDataBinCoder binCoder = null;

  public IDataXMLCoder xmlCoder = null;

  /**
   * The eight asset types that take part in the reverse dependency map: an entry is recorded only
   * when both the depending asset and the asset it depends on are of one of these types.
   */
  private static final List<String> outputScopedDependentAssets = Arrays.asList(
          "documenttype",
          "documentattribute",
          "fieldgroup",
          "partner",
          "tpa",
          "queue",
          "processingrule",
          "fielddefinition");

    /**
     * The binary coder is built with this class's loader, and the XML coder's loader is set
     * through the class rather than the instance. This lets decoded bundles resolve asset classes
     * such as BizDocType and TPA.
     */
    public ImportUtility() {
		binCoder = new IDataBinCoder(
				this.getClass().getClassLoader());
		xmlCoder = new IDataXMLCoder();
		IDataXMLCoder
				.setClassLoader(this.getClass().getClassLoader());		
    }

	/**
	 * The decoded bundle is stored in importData before it is parsed, which later getAssets and
	 * createBinaryFor calls need. An empty stream gives null, and readFromImportData then does
	 * nothing.
	 */
	public void readFromFile(InputStream is) throws Exception {
		importData = getDataFromFile(is);
		readFromImportData(importData);

	}

	/**
	 * The parameter hides the importData field, so this method fills the cached arrays and
	 * dependency maps but leaves the field as it was. A null argument leaves all previous state
	 * untouched.
	 */
	public void readFromImportData(IData importData) throws Exception {
		try {
			if (importData != null) {
				// Version numbers are read first and do not depend on any other section.
				getVersion(importData);

				// Starts a new, unformatted reverse map for each read, so that
				// aggregateDependentBy is allowed to record entries again.
				dependentBy = IDataFactory.create();
				dependentByFormatted = false;
				// Must be read before any filter runs, because each filter looks up its entries'
				// dependencies in this field.
				dependency = (IData) ValuesEmulator.get(importData,
						"depends");
			    // Every filter here gets a null search string, so each readable entry of its
			    // category is kept; each later filter appends more entries to dependentBy.
			    tnDocTypes = filterTypes(
			            (IData) ValuesEmulator.get(importData, "types"),
			            null);

			    docAttributes = filterTypeAttributes(
			            (IData) ValuesEmulator.get(importData, "attribs"),
			            null);

			    iDTypes = filterIDTypes(
			            (IData) ValuesEmulator.get(importData, "idTypes"),
			            null);

			    contactTypes = filterContactTypes(
			            (IData) ValuesEmulator.get(importData, "contactTypes"),
			            null);

			    binaryTypes = filterBinaryTypes(
			            (IData) ValuesEmulator.get(importData, "binaryTypes"),
			            null);

			    fieldGroups = filterFieldGroups(
			            (IData) ValuesEmulator.get(importData, "fldgrps"),
			                null);

			    profileGroups = filterProfileGroups(
			            (IData) ValuesEmulator.get(importData, "profileGroups"),
			            null);

			    fieldDefs = filterFieldDefinitions(
			            (Vector) ValuesEmulator.get(importData, "flddefs"),
			            null);

				profiles = filterProfiles(
						(Vector) ValuesEmulator.get(importData, "profiles"),
						null);

			    tpas = filterTPAs(
			            (Vector) ValuesEmulator.get(importData, "tpas"),
			            null);

			    tpatemplates = filterTpaTemplates(
						(Vector) ValuesEmulator.get(importData, "tpaTemplate"),
						null);

			    queues = filterQueues(
			            (IData) ValuesEmulator.get(importData, "queues"),
			            null);

			    procRules = filterRules(
			            (RoutingRuleList) ValuesEmulator.get(importData, "rules"),
			            null);

			    dls = filterDLS(
			            (IData[]) ValuesEmulator.get(importData, "dls"),
			            null);

			    fp = filterFP(
			            (IData[]) ValuesEmulator.get(importData, "fp"),
			            null);

			    archiveSchedules = filterArchSchedules(
			            (Vector) ValuesEmulator.get(importData, "archSvcs"),
			            null);

				// Runs last because the reverse map can only be reshaped after all eight
				// contributing categories have been aggregated; after it runs, further aggregation
				// is turned off.
				formatDependentByAssets();
			}
		} catch (Exception e) {
			throw e;
		}
	}

	//creates b64encoded binary of the selected assets
	public String createBinaryForGroupsAndTypes(String[] binaryTypes, String[] contactTypes,
			String[] extIds, String[] fieldGrps, String[] profGrps) throws Exception {
		// All five category filters write into the same outData, so one encoded string carries the
		// chosen binary types, contact types, external IDs, field groups and profile groups
		// together. If nothing is copied, getB64String returns an empty string.
		IData outData = IDataFactory.create();
		AssetManager.filterBinaryTypes(importData, outData, binaryTypes, null);
		AssetManager.filterContactTypes(importData, outData, contactTypes, null);
		AssetManager.filterExternalIds(importData, outData, extIds, null);
		AssetManager.filterFieldGroupData(importData, outData, fieldGrps, null);
		AssetManager.filterProfileGroupData(importData, outData, profGrps, null);

		return getB64String(outData);
	}

	//creates b64encoded binary of the selected assets
	public String createBinaryForFieldDefinitions(String[] fieldDefs) throws Exception {
		// Copies only the chosen field definitions from importData into a new IData before it is
		// encoded.
		IData outData = IDataFactory.create();
		AssetManager.filterFieldDefs(importData, outData, fieldDefs, null);

		return getB64String(outData);
	}

	//creates b64encoded binary of the selected assets
	public String createBinaryForProfiles(String[] profileIds, String[] queues) throws Exception {
		// Selected partners and selected queues are copied into one output, so the two selections
		// travel together.
		IData outData = IDataFactory.create();
		AssetManager.filterPartners(importData, outData, profileIds, null);
		AssetManager.filterQueues(importData, outData, queues, null);

		return getB64String(outData);
	}

	//creates b64encoded binary of the selected assets
	public String createBinaryForDocTypes(String[] attributeIds, String[] typeIds) throws Exception {
		// Document attributes and document types are copied into the same output structure before
		// it is encoded.
		IData outData = IDataFactory.create();
		AssetManager.filterAttributes(importData, outData, attributeIds, null);
		AssetManager.filterDocTypes(importData, outData, typeIds, null);

		return getB64String(outData);
	}

	//creates b64encoded binary of the selected assets
	public String createBinaryForRules(String[] ruleIds) throws Exception {
		// Copies the selected processing rules by id into a fresh IData.
		IData outData = IDataFactory.create();
		AssetManager.filterRules(importData, outData, ruleIds, null);

		return getB64String(outData);
	}

	//creates b64encoded binary of the selected assets
	public String createBinaryForTPAs(String[] tpas) throws Exception {
		// Copies the selected trading partner agreements into a fresh IData.
		IData outData = IDataFactory.create();
		AssetManager.filterTPAs(importData, outData, tpas, null);

		return getB64String(outData);
	}


	/**
	 * DLS records, functional permissions and archive schedules are gathered into one output, in
	 * that order.
	 */
	public String createBinaryForPermissions(String[] dls,String[] fps,String[] schedules) throws Exception {
		IData outData = IDataFactory.create();
		AssetManager.filterDls(importData, outData, dls, null);
		AssetManager.filterFPs(importData, outData, fps, null);
		AssetManager.filterArchiveSchedules(importData, outData, schedules, null);
		return getB64String(outData);
	}

	/**
	 * Encodes the whole bundle as loaded by readFromFile, without any filtering.
	 */
	public String createBinaryForAll() throws Exception {
		return getB64String(importData);
	}

	/**
	 * Re-filters one category directly from importData with a case-insensitive search pattern
	 * instead of using the cached arrays. For example, "partner" with a pattern re-runs
	 * filterProfiles and returns only partners whose display name matches.
	 */
	public IData[] getAssets(String assetType, String searchStr) {
		IData[] outAssets = null;

		// With no bundle loaded there is nothing to search.
		if (importData == null) {
			return outAssets;
		}

		// Asset type keys are matched exactly and are case sensitive; an unknown key falls through
		// every branch and returns null.
		if (assetType == null) {
			return null;
		} else if (assetType.equals("binarytype")) {
			outAssets = filterBinaryTypes((IData)ValuesEmulator.get(importData,
																					"binaryTypes"),
									   searchStr);
		} else if (assetType.equals("contacttype")) {
			outAssets = filterContactTypes((IData)ValuesEmulator.get(importData,
																					  "contactTypes"),
									   searchStr);
		} else if (assetType.equals("externalidtype")) {
			outAssets = filterIDTypes((IData)ValuesEmulator.get(importData,
																				"idTypes"),
								   searchStr);
		} else if (assetType.equals("fieldgroup")) {
			outAssets = filterFieldGroups((IData)ValuesEmulator.get(importData,
																					 "fldgrps"),
									  searchStr);
		} else if (assetType.equals("profilegroup")) {
			outAssets = filterProfileGroups((IData)ValuesEmulator.get(importData,
																					   "profileGroups"),
										searchStr);
		} else if (assetType.equals("fielddefinition")) {
			outAssets = filterFieldDefinitions((Vector)ValuesEmulator.get(importData,
																					       "flddefs"),
										   searchStr);
		} else if (assetType.equals("queue")) {
			outAssets = filterQueues((IData)ValuesEmulator.get(importData,
																			"queues"),
								 searchStr);
		} else if (assetType.equals("partner")) {
			outAssets = filterProfiles((Vector)ValuesEmulator.get(importData,
																				 "profiles"),
								   searchStr);
		} else if (assetType.equals("documentattribute")) {
			outAssets = filterTypeAttributes((IData)ValuesEmulator.get(importData,
																						"attribs"),
										 searchStr);
		} else if (assetType.equals("documenttype")) {
			outAssets = filterTypes((IData)ValuesEmulator.get(importData,
																			"types"),
								 searchStr);
		} else if (assetType.equals("processingrule")) {
			outAssets = filterRules((RoutingRuleList)ValuesEmulator.get(importData,
																					 "rules"),
								 searchStr);
		} else if (assetType.equals("tpa")) {
			outAssets = filterTPAs((Vector)ValuesEmulator.get(importData,
																		  "tpas"),
								searchStr);
		} else if (assetType.equals("dls")) {
			outAssets = filterDLS((IData[])ValuesEmulator.get(importData,
														  "dls"),
							searchStr);
		} else if (assetType.equals("functionalpermission")) {
			outAssets = filterFP((IData[])ValuesEmulator.get(importData,
															"fp"),
						  searchStr);
		} else if (assetType.equals("archiveschedule")) {
			outAssets = filterArchSchedules((Vector)ValuesEmulator.get(importData,
																		  "archSvcs"),
								searchStr);
		}

		// Null means no bundle, an unknown type, or no matching entries, because the filters
		// return null instead of an empty array.
		return outAssets;
	}

	//****** START of setter getters
	public IData[] getProfiles(){
		return profiles;
	}


	/**
	 * Replaces the cached array directly; the next readFromImportData overwrites it.
	 */
	public void setProfiles(IData[] profiles){
		this.profiles = profiles;
	}


	public IData[] getProfileGroups(){
		return profileGroups;
	}


	public void setProfileGroups(IData[] profileGroups){
		this.profileGroups = profileGroups;
	}


	public IData[] getQueues(){
		return queues;
	}


	public void setQueues(IData[] queues){
		this.queues = queues;
	}


	public IData[] getFieldGroups(){
		return fieldGroups;
	}


	public void setFieldGroups(IData[] fieldGroups){
		this.fieldGroups = fieldGroups;
	}

	public IData[] getFieldDefs(){
		return fieldDefs;
	}


	public void setFieldDefs(IData[] fieldDefs){
		this.fieldDefs = fieldDefs;
	}


	public IData[] getiDTypes(){
		return iDTypes;
	}


	public void setiDTypes(IData[] iDTypes){
		this.iDTypes = iDTypes;
	}


	public IData[] getContactTypes(){
		return contactTypes;
	}


	public void setContactTypes(IData[] contactTypes){
		this.contactTypes = contactTypes;
	}


	public IData[] getBinaryTypes(){
		return binaryTypes;
	}


	public void setBinaryTypes(IData[] binaryTypes){
		this.binaryTypes = binaryTypes;
	}


	public IData[] getTnDocTypes(){
		return tnDocTypes;
	}


	public void setTnDocTypes(IData[] tnDocTypes){
		this.tnDocTypes = tnDocTypes;
	}


	public IData[] getDocAttributes(){
		return docAttributes;
	}


	public void setDocAttributes(IData[] docAttributes){
		this.docAttributes = docAttributes;
	}


	public IData[] getProcRules(){
		return procRules;
	}


	public void setProcRules(IData[] procRules){
		this.procRules = procRules;
	}


	public IData[] getTpas(){
		return tpas;
	}


	public void setTpas(IData[] tpas){
		this.tpas = tpas;
	}

	public IData[] getTpatemplates(){
		return tpatemplates;
	}


	public void setTpatemplates(IData[] tpatemplates){
		this.tpatemplates = tpatemplates;
	}

	public IData[] getDls(){
		return dls;
	}


	public void setDls(IData[] dls){
		this.dls = dls;
	}


	public IData[] getFp(){
		return fp;
	}


	public void setFp(IData[] fp){
		this.fp = fp;
	}


	public IData[] getArchiveSchedules(){
		return archiveSchedules;
	}


	public void setArchiveSchedules(IData[] archiveSchedules){
		this.archiveSchedules = archiveSchedules;
	}

	/**
	 * Returns the raw "depends" section, not the per-entry arrays that the filters attach.
	 */
	public IData getDependency(){
		return dependency;
	}


	public void setDependency(IData dependency){
		this.dependency = dependency;
	}

	/**
	 * Both version getters return -1 until a bundle with a parsable version entry has been read.
	 */
	public int getMajorVersion() {
		return this.majorVersion;
	}

	public int getMinorVersion() {
		return this.minorVersion;
	}

	/**
	 * Tries three formats in turn on the same bytes: IData XML, then IData binary, then a zip
	 * archive holding one .bin or .xml file. Each attempt runs only when the one before it throws.
	 * A decode that gives null ends in the "Not a valid file" exception.
	 */
	private IData getDataFromFile(InputStream is) throws Exception {

		byte[] buffer = null;
		IData fileData = null;
		File file = null;

		try {
			// An empty stream returns null at once, skipping both the decoders and the null check
			// at the end.
			if (is.available() <= 0) {
				return null;
			}
			//if xml
			BufferedInputStream bufferedInputStream = new BufferedInputStream(is);
			// The whole stream is read into memory once, so the same bytes can be offered to each
			// decoder in turn.
			buffer = bufferedInputStream.readAllBytes();
			bufferedInputStream.close();
			fileData = xmlCoder.decodeFromBytes(buffer);
		} catch (Exception e) {
			//if bin then try
			try {
				// Reached when the XML decoder throws; tries the same buffer as binary IData.
				fileData = binCoder.decodeFromBytes(buffer);
			} catch (Exception e2) {
				//if zip then try
				IDataCoder dc = null;
				try {
					// Reached when both direct decoders fail; the bytes are unpacked as a zip into
					// a file on disk.
					file = FileUtils.readZipFileFromByteArray(buffer);
					if (file != null
							&& (!"bin".equalsIgnoreCase(FileUtils.getFileExtension(file))
									&& !"xml".equalsIgnoreCase(FileUtils.getFileExtension(file)))) {
						// An archive entry whose extension is neither bin nor xml is rejected; the
						// extension check ignores case.
						throw new Exception("Not a valid file. Provide the proper one.");
					} else if ("bin".equalsIgnoreCase(FileUtils.getFileExtension(file))) {
						dc = new IDataBinCoder();
					} else if ("xml".equalsIgnoreCase(FileUtils.getFileExtension(file))) {
						dc = new IDataXMLCoder();
					}

					if (dc != null) {
						// The coder matching the extension reads the extracted file; if no coder
						// was chosen, fileData stays null and the check below throws.
						fileData = dc.readFromFile(file);
					}
				} catch (Exception e3) {
					throw e3; //throw exception to caller
				} finally {
					// The extracted file and its parent directory are removed on both success and
					// failure, so no temporary copies remain.
					if (file != null) {
						file.delete();
						file.getParentFile().delete();
					}
				}
			}
		}

		// Also catches a decoder that returned null without throwing.
		if (fileData == null) {
			throw new Exception("Not a valid file. Provide the proper one.");
		}

		return fileData;
	}

	public IData[] getData(String assetType) {
		IData[] data = null;
		if (assetType != null && assetType.trim().equalsIgnoreCase("")) {
			return data;
		} else {
			return null;
		}
	}

	/**
	 * The "version" entry is an array of key/value pairs. For example
	 * [["major","9"],["minor","12"]] sets majorVersion to 9 and minorVersion to 12. Any exception
	 * is swallowed, so a bad pair keeps the values already parsed and leaves the rest at -1.
	 */
	private void getVersion(IData importData) {
		try {
			Object[][] versionInfo = (Object[][]) ValuesEmulator.get(importData,
					"version");

			if (versionInfo != null) {
				for (Object[] versions : versionInfo) {
					if ("major".equals(versions[0])) {
						majorVersion =  I18NUtil.parseInt((String) versions[1]);
					} else if ("minor".equals(versions[0])) {
						minorVersion =  I18NUtil.parseInt((String) versions[1]);
					}
				}
			}

		} catch (Exception e) {
			// let's pretend we didn't see anything
		}
	}

	/**
	 * Accepts two kinds of entry: BizDocType objects, and codable objects whose IData holds TypeID
	 * and TypeName. Both are reduced to {id, name, dependency}, sorted by name and passed through
	 * ExportImport.encodeNames. A null map or no surviving entries gives null.
	 */
	private IData[] filterTypes(IData data, String searchStr) {
		IData[] idataArr = null;
		if (data != null) {
		    SortedIDataList l = new SortedIDataList("name");
		    IData typeDependency = null;
		    IDataCursor dependsCur = null;

		    // The document type section of the dependency map is walked with one cursor, which is
		    // repositioned for each type by id.
		    if (dependency != null) {
		        typeDependency = (IData) ValuesEmulator.get(dependency,
		                "documenttype");

		        if (typeDependency != null) {
		            dependsCur = typeDependency.getCursor();
		        }
		    }

		    IDataCursor dataC = null;
		    try {
		        dataC = data.getCursor();
		        while (dataC.next()) {
		            try {
					Object obj = dataC.getValue();
					// Each branch below declares a local named dependency that hides the field, so
					// inside it the name refers to the per-type array.
					if (obj instanceof BizDocType) {
						// typed BizDocType entry
						BizDocType t = (BizDocType) obj;
						// Both the pattern and the name are uppercased, so matching ignores case;
						// a null search keeps every entry.
						if (searchStr != null) {
							if (!(StringUtil.matchPattern(searchStr.toUpperCase(),
									t.getName().toUpperCase()))) {
								continue;
							}
						}

						IData idata = IDataFactory.create();
						ValuesEmulator.put(idata, "id", t.getId());
						ValuesEmulator.put(idata, "name", t.getName());

						IData[] dependency = null;
						// first(key) moves the cursor to that type's id; when the id has no entry,
						// dependency stays null and is still written, so every record has the key.
						if (typeDependency != null && dependsCur.first(t.getId())) {
							dependency = (IData[]) dependsCur.getValue();
						}
						ValuesEmulator.put(idata, "dependency", dependency);
						// Registers this type as a dependent of each asset it depends on; this
						// does nothing outside cloud mode.
						aggregateDependentBy(dependency,t.getId(),t.getName(),"documenttype");

						l.addElement(idata);

					}
					else {
						// otherwise a codable entry carrying the type as IData
						BasicIDataCodable type = (BasicIDataCodable)obj;
						// Entries that are neither BizDocType nor BasicIDataCodable fail this cast
						// and are skipped by the catch below.
						IData tIData = type.getIData();
						// The id and the dependency lookup both use TypeID, matching how the
						// BizDocType branch uses getId.
						String typeName = ValuesEmulator.getString(tIData, "TypeName");
						if (searchStr != null) {
							if (!(StringUtil.matchPattern(searchStr.toUpperCase(),
									typeName.toUpperCase()))) {
								continue;
							}
						}

						IData idata = IDataFactory.create();
						ValuesEmulator.put(idata, "id", ValuesEmulator.getString(tIData, "TypeID"));
						ValuesEmulator.put(idata, "name", typeName);

						IData[] dependency = null;
						if (typeDependency != null && dependsCur.first(ValuesEmulator.getString(tIData, "TypeID"))) {
							dependency = (IData[]) dependsCur.getValue();
						}
						ValuesEmulator.put(idata, "dependency", dependency);
						aggregateDependentBy(dependency,ValuesEmulator.getString(tIData, "TypeID"),typeName,"documenttype");

						l.addElement(idata);
					}
                     } catch (Throwable t) {
                            // A failure on one entry is printed and skipped, so the rest of the
                            // types are still listed.
                            t.printStackTrace();
                     }
		        }
		    } catch (Exception e) {
		    } finally {
		        // Both cursors are released even when iteration throws.
		        if (dataC != null) {
		            dataC.destroy();
		        }

		        if (dependsCur != null) {
		            dependsCur.destroy();
		        }
		    }
	    	// An empty result gives null rather than an empty array, which callers such as
	    	// getAssets pass on.
	    	if (l != null && l.size() > 0) {
			    idataArr = l.getSortedList();
				idataArr = ExportImport.encodeNames(idataArr);
			}
		}

		return idataArr;
	}

    /**
     * Inverts one asset's dependency list into dependentBy. Example: document type T1 "Invoice"
     * has dependency [{assetType: "partner", assetIDs: [{id: "P1"}]}]. This adds {id: "T1", name:
     * "Invoice"} to dependentBy["partner"]["P1"]["documenttype"], meaning partner P1 is depended
     * on by T1.
     */
    @B2BCloud
    private void aggregateDependentBy(IData[] dependencyArray, String assetId, String assetName, String assetType) {
        // Outside cloud mode nothing is recorded. After formatting, dependentBy no longer has the
        // nested Map shape this method writes, so it stops adding.
        if (!ServerManager.isCloudMode() || dependentByFormatted)
            return;

        // Both the depending asset's type and each target's type must be in the scoped list;
        // targets of other types are skipped one by one.
        if (!outputScopedDependentAssets.contains(assetType) || dependencyArray == null) {
            return;
        }

        for (IData dependency : dependencyArray) {
            String type = ValuesEmulator.getString(dependency, "assetType");

            if (!outputScopedDependentAssets.contains(type)) {
                continue;
            }

            // Structure of dependentBy IData
            // {
            //   assetType :
            //      {
            //          id : assetId
            //              {
            //                  assetType : [IData[]]
            //              }
            //      }
            // }
            IData dependentByAsset = (IData) ValuesEmulator.get(dependentBy, type);

            // The first target of a given type creates that type's bucket; it is written back to
            // dependentBy after the loop.
            if(dependentByAsset == null) {
                dependentByAsset = IDataFactory.create();
            }

            // A dependency entry that has no assetIDs adds nothing, and its new bucket is not
            // stored.
            IData[] assetIDs = (IData[]) ValuesEmulator.get(dependency, "assetIDs");
            if(assetIDs == null){
                continue;
            }
            for (IData assetID : assetIDs) {
                String id = ValuesEmulator.getString(assetID, "id");
                // The per-id value is a plain Java Map rather than IData, so the names of
                // depending types can be grouped before formatDependentByAssets turns them into
                // arrays.
                Map<String,List<IData>> assetDataMap = (Map<String, List<IData>>) ValuesEmulator.get(dependentByAsset, id);
                if(assetDataMap == null){
                    assetDataMap = new HashMap<>();
                }

                // Lists are appended to, so an asset listed twice as depending on the same target
                // appears twice.
                List<IData> assetDataList = assetDataMap.get(assetType);
                IData assetData = IDataFactory.create();
                ValuesEmulator.put(assetData, "id", assetId);
                ValuesEmulator.put(assetData, "name", assetName);
                if (assetDataList == null) {
                    assetDataList = new ArrayList<IData>();
                }
                assetDataList.add(assetData);
                assetDataMap.put(assetType,assetDataList);
                // Written back on each pass because a new Map may have been created above.
                ValuesEmulator.put(dependentByAsset, id, assetDataMap);
            }

            // Storing the bucket after its ids have been processed keeps any earlier ids of the
            // same type, because the bucket was read from dependentBy first.
            ValuesEmulator.put(dependentBy, type, dependentByAsset);
        }
    }

    /**
     * Attributes have no dependency lookup: each record stores an explicit null dependency and
     * never adds to the reverse map.
     */
    private IData[] filterTypeAttributes(IData data, String searchStr) {
		IData[] idataArr = null;
		if (data != null) {
		    SortedIDataList l = new SortedIDataList("name");
		    IDataCursor dataC = null;

		    try {
		        dataC = data.getCursor();
		        while (dataC.next()) {
		            try {
		                // A value that is not a BizDocAttribute throws here and is silently
		                // skipped.
		                BizDocAttribute attrib = (BizDocAttribute) dataC.getValue();
		                if (searchStr != null) {
		                    if (!(StringUtil.matchPattern(
									searchStr.toUpperCase(),
								attrib.getName().toUpperCase()))) {
		                    	continue;
							}
		                }

		                IData idata = IDataFactory.create();
		                ValuesEmulator.put(idata, "id", attrib.getId());
		                ValuesEmulator.put(idata, "name", attrib.getName());
		                ValuesEmulator.put(idata, "dependency", null);

				        l.addElement(idata);
					} catch (Throwable t) {
					}
		        }
		    } catch (Exception e) {
		    } finally {
		        if (dataC != null) {
		            dataC.destroy();
		        }
		    }
			if (l != null && l.size() > 0) {
				idataArr = l.getSortedList();
				idataArr = ExportImport.encodeNames(idataArr);
			}
		}

		return idataArr;
	}

	/**
	 * The search runs on the key before the value is cast, so an unmatched key is skipped even if
	 * its value is not an Integer.
	 */
	private IData[] filterIDTypes(IData data, String searchStr) {
		IData[] idataArr = null;
		if (data != null) {
		    SortedIDataList l = new SortedIDataList("name");
		    IDataCursor dataC = null;

		    try {
		        dataC = data.getCursor();
		        while (dataC.next()) {
		            try {
		            	String key = dataC.getKey();
		                if (searchStr != null) {
		                    if (!(StringUtil.matchPattern(searchStr.toUpperCase(),
									key.toUpperCase()))) {
		                    	continue;
							}
		                }

                        // A value that is not an Integer throws here and the entry is dropped
                        // quietly.
                        Integer value = (Integer) dataC.getValue();

		                IData idata = IDataFactory.create();
		                ValuesEmulator.put(idata, "id", value.toString());
		                ValuesEmulator.put(idata, "name", key);
		                ValuesEmulator.put(idata, "dependency", null);

				        l.addElement(idata);
					} catch (Throwable t) {
					}
		        }
		    } catch (Exception e) {
		    } finally {
		        if (dataC != null) {
		            dataC.destroy();
		        }
		    }
			if (l != null && l.size() > 0) {
				idataArr = l.getSortedList();
				idataArr = ExportImport.encodeNames(idataArr);
			}
		}

		return idataArr;
	}

	/**
	 * Unlike filterIDTypes, the value is cast before the search, so a non-Integer value drops the
	 * entry whatever the pattern.
	 */
	private IData[] filterContactTypes(IData data, String searchStr) {
		IData[] idataArr = null;
		if (data != null) {
		    SortedIDataList l = new SortedIDataList("name");
		    IDataCursor dataC = null;

		    try {
		        dataC = data.getCursor();
		        while (dataC.next()) {
		            try {
                    String key = dataC.getKey();
                    Integer value = (Integer) dataC.getValue();
                    if (searchStr != null) {
                        if (!(StringUtil.matchPattern(searchStr.toUpperCase(),
								key.toUpperCase()))) {
		                    	continue;
							}
		                }

		                IData idata = IDataFactory.create();
		                ValuesEmulator.put(idata, "id", value.toString());
		                ValuesEmulator.put(idata, "name", key);
		                ValuesEmulator.put(idata, "dependency", null);

				        l.addElement(idata);
					} catch (Throwable t) {
					}
		        }
		    } catch (Exception e) {
		    } finally {
		        if (dataC != null) {
		            dataC.destroy();
		        }
		    }
			if (l != null && l.size() > 0) {
				idataArr = l.getSortedList();
				idataArr = ExportImport.encodeNames(idataArr);
			}
		}

		return idataArr;
	}

	/**
	 * Same shape as contact types: key as name, Integer value as id, cast before the search and no
	 * dependency data.
	 */
	private IData[] filterBinaryTypes(IData data, String searchStr) {
		IData[] idataArr = null;
		if (data != null) {
		    SortedIDataList l = new SortedIDataList("name");
		    IDataCursor dataC = null;

		    try {
		        dataC = data.getCursor();
		        while (dataC.next()) {
		            try {
		            	String key = dataC.getKey();
	                    Integer value = (Integer) dataC.getValue();
	                    if (searchStr != null) {
		                    if (!(StringUtil.matchPattern(searchStr.toUpperCase(),
									key.toUpperCase()))) {
		                    	continue;
							}
		                }

		                IData idata = IDataFactory.create();
		                ValuesEmulator.put(idata, "id", value.toString());
		                ValuesEmulator.put(idata, "name", key);
		                ValuesEmulator.put(idata, "dependency", null);

				        l.addElement(idata);
					} catch (Throwable t) {
					}
		        }
		    } catch (Exception e) {
		    } finally {
		        if (dataC != null) {
		            dataC.destroy();
		        }
		    }
			if (l != null && l.size() > 0) {
				idataArr = l.getSortedList();
				idataArr = ExportImport.encodeNames(idataArr);
			}
		}

		return idataArr;
	}

	/**
	 * Field group codes are stored as Short values; any other type drops the entry through the
	 * catch.
	 */
	private IData[] filterFieldGroups(IData data, String searchStr) {
		IData[] idataArr = null;
		if (data != null) {
		    SortedIDataList l = new SortedIDataList("name");
		    IDataCursor dataC = null;

		    try {
		        dataC = data.getCursor();
		        while (dataC.next()) {
		            try {
	                	String key = dataC.getKey();
	                    if (searchStr != null) {
		                    if (!(StringUtil.matchPattern(searchStr.toUpperCase(),
									key.toUpperCase()))) {
		                    	continue;
							}
		                }

	                    Short value = (Short) dataC.getValue();

			            IData idata = IDataFactory.create();
			            ValuesEmulator.put(idata, "id", value.toString());
			            ValuesEmulator.put(idata, "name", key);
			            ValuesEmulator.put(idata, "dependency", null);

					    l.addElement(idata);
				    } catch (Throwable t) {
					}
		        }
		    } catch (Exception e) {
		    } finally {
		        if (dataC != null) {
		            dataC.destroy();
		    }
		    }
			if (l != null && l.size() > 0) {
				idataArr = l.getSortedList();
				idataArr = ExportImport.encodeNames(idataArr);
			}
		}

		return idataArr;
	}

	/**
	 * The value is taken as a String and becomes the id as it is; a null value throws on toString
	 * and the entry is skipped.
	 */
	private IData[] filterProfileGroups(IData data, String searchStr) {
		IData[] idataArr = null;
		if (data != null) {
		    SortedIDataList l = new SortedIDataList("name");
		    IDataCursor dataC = null;

		    try {
		        dataC = data.getCursor();
		        while (dataC.next()) {
	            	try {
	            		String key = dataC.getKey();
                        String value = (String) dataC.getValue();

	                    if (searchStr != null) {
		                    if (!(StringUtil.matchPattern(searchStr.toUpperCase(),
									key.toUpperCase()))) {
		                    	continue;
							}
		                }

	                    IData idata = IDataFactory.create();
		                ValuesEmulator.put(idata, "id", value.toString());
		                ValuesEmulator.put(idata, "name", key);
		                ValuesEmulator.put(idata, "dependency", null);

				        l.addElement(idata);
					} catch (Throwable t) {
					}
		        }
		    } catch (Exception e) {
		    } finally {
		        if (dataC != null) {
		            dataC.destroy();
		        }
		    }
			if (l != null && l.size() > 0) {
				idataArr = l.getSortedList();
				idataArr = ExportImport.encodeNames(idataArr);
			}
		}

		return idataArr;
	}

	/**
	 * Reads ProfileFieldMetaData from a Vector. Each field's dependencies are fetched directly by
	 * field id from the "fielddefinition" section of the dependency map, without a cursor.
	 */
	private IData[] filterFieldDefinitions(Vector data, String searchStr) {
		IData[] idataArr = null;
		IData fldDependencies = null;
		if (data != null) {
		    SortedIDataList l = new SortedIDataList("name");
		    // Without a dependency section the field records get no dependency key at all; the
		    // other categories store an explicit null instead.
		    if (dependency != null) {
		    	fldDependencies = (IData) ValuesEmulator.get(dependency, "fielddefinition");
		    }

		    try {
		        for (int i = 0; i < data.size(); i++) {
		            ProfileFieldMetaData pfmd = (ProfileFieldMetaData) data.elementAt(i);
		            String id = pfmd.getFieldID();
		            String nm = pfmd.getFieldName();
		            // A null search keeps the field, and so does a case-insensitive match on its
		            // name.
		            if (searchStr == null || StringUtil.matchPattern(
						searchStr.toUpperCase(), nm.toUpperCase())) {
		            	try {
		        		    IData idata = IDataFactory.create();
		        		    ValuesEmulator.put(idata, "id", id);
		        		    ValuesEmulator.put(idata, "name", nm);

		        		    // The dependency key is written and the reverse map updated only when
		        		    // this field id has an entry.
		        		    if (fldDependencies != null) {
		        		    	IData[] fldDependency = (IData[]) ValuesEmulator.get(fldDependencies, id);
		        		        if (fldDependency != null) {
		        		        	ValuesEmulator.put(idata, "dependency", fldDependency);
		        		        	aggregateDependentBy(fldDependency, id, nm, "fielddefinition");
		        		        }
		        		    }

		        			l.addElement(idata);
						} catch (Throwable t) {
						}
	                }
	            }
		    } catch (Exception e) {
		    }
		    if (l != null && l.size() > 0) {
				idataArr = l.getSortedList();
				idataArr = ExportImport.encodeNames(idataArr);
		    }
		}

		return idataArr;
	}

	/**
	 * Each Profile's corporation gives both the id (partner ID) and the name (display name) used
	 * for searching and sorting.
	 */
	private IData[] filterProfiles(Vector data, String searchStr) {
		IData[] idataArr = null;
		if (data != null) {
		    SortedIDataList l = new SortedIDataList("name");
		    IData profileDependency = null;
		    IDataCursor dependsCur = null;

		    if (dependency != null) {
		        profileDependency = (IData) ValuesEmulator.get(dependency,
		                "partner");
		        if (profileDependency != null) {
		            dependsCur = profileDependency.getCursor();
		        }
		    }

		    try {
		        for (int i = 0; i < data.size(); i++) {
		        	com.wm.app.tn.profile.Profile prof = (com.wm.app.tn.profile.Profile) data.elementAt(i);

		            // A failure here, outside the per-entry try, ends the whole loop through the
		            // outer catch, so the partners that follow are not listed.
		            String id = prof.getCorporation().getPartnerID();
		            String nm = prof.getCorporation().getDisplayName();
		            if (searchStr == null || StringUtil.matchPattern(searchStr.toUpperCase(),
					   	   nm.toUpperCase())) {
		            	try {
		        		    IData idata = IDataFactory.create();
		        		    ValuesEmulator.put(idata, "id", id);
		        		    ValuesEmulator.put(idata, "name", nm);

		        		    IData[] dependency = null;
		        		    // The cursor is repositioned by partner ID; a miss leaves dependency
		        		    // null but still writes the key.
		        		    if (profileDependency != null && dependsCur.first(prof.getCorporation().getPartnerID())) {
	                            dependency = (IData[]) dependsCur.getValue();
		        		    }
		        		    ValuesEmulator.put(idata, "dependency", dependency);
	                        aggregateDependentBy(dependency,id,nm,"partner");

		        			l.addElement(idata);
						} catch (Throwable t) {
						}
	                }
	            }
		    } catch (Exception e) {
		    }  finally {
		        if (dependsCur != null) {
		            dependsCur.destroy();
		        }
			}
		    if (l != null && l.size() > 0) {
				idataArr = l.getSortedList();
				idataArr = ExportImport.encodeNames(idataArr);
		    }
		}

		return idataArr;
	}

	/**
	 * Each queue is stored as IData and wrapped in a DeliveryQueue to read its name, type and
	 * partner. The queue name is both the search target and the id.
	 */
	private IData[] filterQueues(IData data, String searchStr) {
		IData[] idataArr = null;
		if (data != null) {
		    SortedIDataList l = new SortedIDataList("name");
		    IData queueDependency = null;
		    IDataCursor dependsCur = null;

		    if (dependency != null) {
		        queueDependency = (IData) ValuesEmulator.get(dependency,
		                "queue");
		        if (queueDependency != null) {
		            dependsCur = queueDependency.getCursor();
		        }
		    }

		    IDataCursor dataC = null;
		    try {
		        dataC = data.getCursor();
		        while (dataC.next()) {
		            try {
		            	IData qdata = null;
			            DeliveryQueue q = null;
			            qdata = (IData) dataC.getValue();
			            // A fresh DeliveryQueue is filled from each entry's IData, so the getters
			            // below read this entry's values.
			            q = new DeliveryQueue();
			            q.setIData(qdata);
			            String nm = q.getQueueName();

						if(searchStr == null || StringUtil.matchPattern(
								searchStr.toUpperCase(),nm.toUpperCase()))
			            {
			            	IData idata = IDataFactory.create();
			            	ValuesEmulator.put(idata, "id", nm);
			                // Private queues are labelled by partner display name when one is
			                // present, otherwise by queue name. For example, queue "q1" for
			                // partner "Partner A" is shown as "Partner A (Private Queue)", and any
			                // other type becomes "q1 (Public Queue)".
			                if(q.getQueueType().equalsIgnoreCase("private"))
			                {
			                	if(q.getPartnerDisplayName() != null){
			                		ValuesEmulator.put(idata, "name",q.getPartnerDisplayName()+" (Private Queue)");
								} else {
									ValuesEmulator.put(idata, "name",q.getQueueName()+" (Private Queue)");
								}
			                }
			                else
			                	ValuesEmulator.put(idata, "name", q.getQueueName()+" (Public Queue)");

			                IData[] dependency = null;
			        		// Dependencies are keyed by queue name, the same value used as id.
			        		if (queueDependency != null && dependsCur.first(nm)) {
                                dependency = (IData[]) dependsCur.getValue();
			        		}
			        		ValuesEmulator.put(idata, "dependency", dependency);
                            // The decorated display name, not the raw queue name, is what the
                            // reverse map records for this queue.
                            aggregateDependentBy(dependency,nm,ValuesEmulator.getString(idata,"name"),"queue");

			            	l.addElement(idata);
			            }
					} catch (Throwable t) {
					}
		        }
		    } catch (Exception e) {
		    } finally {
		        if (dataC != null) {
		            dataC.destroy();
		        }
		        if (dependsCur != null) {
		            dependsCur.destroy();
		        }
			}
		    if (l != null && l.size() > 0) {
				idataArr = l.getSortedList();
				idataArr = ExportImport.encodeNames(idataArr);
			}
		}

		return idataArr;
	}

	/**
	 * Walks the Vector with an Enumeration; each TPA is keyed by TPA ID and named by its agreement
	 * and parties.
	 */
	private IData[] filterTPAs(Vector data, String searchStr) {
		IData[] idataArr = null;
		if (data != null) {
		    SortedIDataList l = new SortedIDataList("name");
		    IData tpaDependency = null;
		    IDataCursor dependsCur = null;

		    if (dependency != null) {
		        tpaDependency = (IData) ValuesEmulator.get(dependency,
		                "tpa");
		        if (tpaDependency != null) {
		            dependsCur = tpaDependency.getCursor();
		        }
		    }

		    try {
			    Enumeration elems = data.elements();
			    while (elems.hasMoreElements()) {
		            try {
		            	TPA tpa = (TPA) elems.nextElement();
			            // For example, agreement "AG1" between sender "S" and receiver "R" becomes
			            // "AG1 - S - R", so a pattern can match on any of the three parts.
			            String tpaName = tpa.getAgreementID() + " - " + tpa.getSenderDisplayName() + " - " + tpa.getReceiverDisplayName();
			            if (searchStr != null) {
		                    if (!(StringUtil.matchPattern(searchStr.toUpperCase(),
									tpaName.toUpperCase()))) {
		                    	continue;
							}
			            }

		                IData idata = IDataFactory.create();
		                ValuesEmulator.put(idata, "id", tpa.getTPAID());
		                ValuesEmulator.put(idata, "name",  tpaName);

		                IData[] dependency = null;
		        		if (tpaDependency != null && dependsCur.first(tpa.getTPAID())) {
	                        dependency = (IData[]) dependsCur.getValue();
		        		}
		        		ValuesEmulator.put(idata, "dependency", dependency);
	                    aggregateDependentBy(dependency,tpa.getTPAID(),tpaName,"tpa");

		            	l.addElement(idata);
					} catch (Throwable t) {
					}
		        }
			} catch (Exception e) {
			} finally {
		        if (dependsCur != null) {
		            dependsCur.destroy();
		        }
			}
			if (l != null && l.size() > 0) {
				idataArr = l.getSortedList();
				idataArr = ExportImport.encodeNames(idataArr);
			}
		}

		return idataArr;
	}

	/**
	 * Template records carry only id and name; they have no dependency key and do not feed the
	 * reverse map.
	 */
	private IData[] filterTpaTemplates(Vector data, String searchStr) {
		IData[] idataArr = null;
		if (data != null) {
			SortedIDataList l = new SortedIDataList("name");

			try {
				Enumeration elems = data.elements();
				while (elems.hasMoreElements()) {
					try {
						TPATemplateDef tpaTemplate = (TPATemplateDef) elems.nextElement();
						String tpaTemplateName = tpaTemplate.getTemplateName();
						if (searchStr != null) {
							if (!(StringUtil.matchPattern(searchStr.toUpperCase(),
									tpaTemplateName.toUpperCase()))) {
								continue;
							}
						}

						IData idata = IDataFactory.create();
						ValuesEmulator.put(idata, "id", tpaTemplate.getTemplateID());
						ValuesEmulator.put(idata, "name",  tpaTemplateName);

						l.addElement(idata);
					} catch (Throwable t) {
					}
				}
			} catch (Exception e) {
			}
			if (l != null && l.size() > 0) {
				idataArr = l.getSortedList();
				idataArr = ExportImport.encodeNames(idataArr);
			}
		}

		return idataArr;
	}

	    /**
	     * Rules are read by index from the RoutingRuleList; dependencies are looked up by rule ID
	     * under "processingrule".
	     */
	    private  IData[] filterRules(RoutingRuleList data, String searchStr) {
			IData[] idataArr = null;
			if (data != null) {
			    SortedIDataList l = new SortedIDataList("name");
			    IData ruleDependency = null;
			    IDataCursor dependsCur = null;

			    if (dependency != null) {
			        ruleDependency = (IData) ValuesEmulator.get(dependency,
                                  "processingrule");
			        if (ruleDependency != null) {
			            dependsCur = ruleDependency.getCursor();
			        }
			    }

			    try {
			        for (int i = 0; i < data.size(); i++) {
			            // This lookup sits outside the per-rule try, so if it throws, the outer
			            // catch ends the loop for the remaining rules.
			            RoutingRule r = data.getRule(i);
			            try {
			            	if (searchStr == null || StringUtil.matchPattern(searchStr.toUpperCase(),
										  r.getName().toUpperCase())) {
			            		IData idata = IDataFactory.create();
			            		ValuesEmulator.put(idata, "id", r.getID());
			            		ValuesEmulator.put(idata, "name", r.getName());

			            		IData[] dependency = null;
			            		if (ruleDependency != null && dependsCur.first(r.getID())) {
	                                dependency = (IData[]) dependsCur.getValue();
			            		}
			            		ValuesEmulator.put(idata, "dependency", dependency);
	                            aggregateDependentBy(dependency,r.getID(),r.getName(),"processingrule");

			            		l.addElement(idata);
			        		}
						} catch (Throwable t) {
						}
		            }
			    } catch (Exception e) {
			    } finally {
			        if (dependsCur != null) {
			            dependsCur.destroy();
			        }
				}
			    if (l != null && l.size() >0) {
					idataArr = l.getSortedList();
					idataArr = ExportImport.encodeNames(idataArr);
			    }
			}

			return idataArr;
		}

	/**
	 * Each DLS entry is a raw IData with RuleID and RuleName. Its dependencies are attached, but
	 * DLS is not a scoped type, so nothing goes to the reverse map.
	 */
	private IData[] filterDLS(IData[] data, String searchStr) {
		IData[] idataArr = null;
		if (data != null) {
		    SortedIDataList l = new SortedIDataList("name");
		    IData dlsDependency = null;
		    IDataCursor dependsCur = null;

		    if (dependency != null) {
		    	dlsDependency = (IData) ValuesEmulator.get(dependency, "dls");
		        if (dlsDependency != null) {
		            dependsCur = dlsDependency.getCursor();
		        }
		    }

		    try {
			    for (int i = 0; i < data.length; i++) {
		            try {
		            	String id = ValuesEmulator.getString(data[i], "RuleID");
			            String name = ValuesEmulator.getString(data[i], "RuleName");

			    		if(searchStr == null || StringUtil.matchPattern(searchStr.toUpperCase(), name.toUpperCase()))
			            {
			            	IData idata = IDataFactory.create();
			            	ValuesEmulator.put(idata, "id", id);
			            	ValuesEmulator.put(idata, "name", name);

			        		IData[] dependency = null;
			        		// The cursor lookup uses RuleID, the same value stored as the record
			        		// id.
			        		if (dlsDependency != null && dependsCur.first(id)) {
	                            dependency = (IData[]) dependsCur.getValue();
			        		}
			        		ValuesEmulator.put(idata, "dependency", dependency);

			            	l.addElement(idata);
						}
					} catch (Throwable t) {
					}
			    }
		    } catch (Exception e) {
		    } finally {
		        if (dependsCur != null) {
		            dependsCur.destroy();
		        }
			}

		    if (l != null && l.size() > 0) {
				idataArr = l.getSortedList();
				idataArr = ExportImport.encodeNames(idataArr);
		    }
		}

		return idataArr;
	}

	/**
	 * Each permission entry's display name combines the permission's import name and the role;
	 * this combined name is both the search target and the sort key.
	 */
	private IData[] filterFP(IData[] data, String searchStr) {
		IData[] idataArr = null;
		if (data != null) {
		    SortedIDataList l = new SortedIDataList("name");
		    IData fpDependency = null;
		    IDataCursor dependsCur = null;

		    if (dependency != null) {
		    	fpDependency = (IData) ValuesEmulator.get(dependency, "functionalpermission");
		        if (fpDependency != null) {
		            dependsCur = fpDependency.getCursor();
		        }
		    }

		    try {
			    for (int i = 0; i < data.length; i++) {
		            try {
		            	String id = ValuesEmulator.getString(data[i], "FunctionalPrivilageID");
			            String name = ValuesEmulator.getString(data[i], "Permission");
			            String role = ValuesEmulator.getString(data[i], "Role");
			            // For example, a permission whose import name is "View" with role "Admin"
			            // gives "View - Admin".
			            String dlsName = FunctionalPrivilegeSet.getFPPermissionNameForImport(name) + " - " + role;
			    		if(searchStr == null || StringUtil.matchPattern(searchStr.toUpperCase(), dlsName.toUpperCase()))
			            {
			            	IData idata = IDataFactory.create();
			            	ValuesEmulator.put(idata, "id", id);
			            	ValuesEmulator.put(idata, "name", dlsName);

			        		IData[] dependency = null;
			        		// Dependencies are keyed by the FunctionalPrivilageID value, spelled
			        		// as the bundle stores it.
			        		if (fpDependency != null && dependsCur.first(id)) {
	                            dependency = (IData[]) dependsCur.getValue();
			        		}
			        		ValuesEmulator.put(idata, "dependency", dependency);

			            	l.addElement(idata);
						}
					} catch (Throwable t) {
					}
			    }
		    } catch (Exception e) {
		    } finally {
		        if (dependsCur != null) {
		            dependsCur.destroy();
		        }
			}

		    if (l != null && l.size() > 0) {
				idataArr = l.getSortedList();
				idataArr = ExportImport.encodeNames(idataArr);
		    }
		}

		return idataArr;
	}

	/**
	 * Archive schedules have no separate id: the service name serves as id, name and dependency
	 * key.
	 */
	private IData[] filterArchSchedules(Vector data, String searchStr) {
		IData[] idataArr = null;
		if (data != null) {
		    SortedIDataList l = new SortedIDataList("name");
		    IData archSvcDependency = null;
		    IDataCursor dependsCur = null;

		    if (dependency != null) {
		    	archSvcDependency = (IData) ValuesEmulator.get(dependency, "archiveschedule");
		        if (archSvcDependency != null) {
		            dependsCur = archSvcDependency.getCursor();
		        }
		    }

		    try {
			    Enumeration elems = data.elements();
			    while (elems.hasMoreElements()) {
		            try {
		            	ScheduledArchivalService archSvc = (ScheduledArchivalService) elems.nextElement();
		            	// The record is created before the search check, so entries that do not
		            	// match simply drop it.
		            	IData idata = IDataFactory.create();

			            String archSvcName = archSvc.getName();
			            if (searchStr != null) {
		                    if (!(StringUtil.matchPattern(searchStr.toUpperCase(),
									archSvcName.toUpperCase()))) {
		                    	continue;
							}
			            }

			            ValuesEmulator.put(idata, "id", archSvcName);
			            ValuesEmulator.put(idata, "name", archSvcName);

			    		IData[] dependency = null;
		        		if (archSvcDependency != null && dependsCur.first(archSvc.getName())) {
	                        dependency = (IData[]) dependsCur.getValue();
		        		}
		        		ValuesEmulator.put(idata, "dependency", dependency);

		            	l.addElement(idata);
					} catch (Throwable t) {
					}
			    }
			} catch (Exception e) {
			} finally {
		        if (dependsCur != null) {
		            dependsCur.destroy();
		        }
			}
			if (l != null && l.size() > 0) {
				idataArr = l.getSortedList();
				idataArr = ExportImport.encodeNames(idataArr);
			}
		}

	     return idataArr;
			}

    /**
     * Only a non-empty IData is encoded; an IData with no entries returns an empty string, so
     * callers can tell that nothing was selected.
     */
    private String getB64String(IData data) throws Exception {
		// first() on a new cursor is true only when at least one entry exists.
		if (data.getCursor().first()) {
			byte[] byteData = binCoder.encodeToBytes(data);
			// The binary IData encoding is turned into Base64 text, so it can be sent as a plain
			// string.
			return Base64Util.getBase64String(byteData);
		} else {
			return "";
		}
    }

    /**
     * Reads one bundle from a fixed local file and prints any failure; it only exercises
     * readFromFile.
     */
    public static void main(String[] args) {
		ImportUtility imp = new ImportUtility();

		File file = new File(
				"C:\\features\\migration\\Assets\\DLS_Asset_xml.xml");

		try {
	    FileInputStream fin = new FileInputStream(file);
			imp.readFromFile(fin);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Returns, for one asset type, an IData[] whose elements each map one asset id to the types
     * and assets that depend on it. This shape exists only after formatDependentByAssets has run
     * in cloud mode; otherwise the map is empty and null is returned.
     */
    @B2BCloud
    public IData[] getDependentBy(String assetType) {
        return (IData[]) ValuesEmulator.get(dependentBy, assetType);
    }


    // Converts the aggregated dependentBy maps into IData arrays
    @B2BCloud
    private void formatDependentByAssets() {


        // Outside cloud mode the map stays empty and unformatted, and aggregateDependentBy has
        // recorded nothing.
        if (!ServerManager.isCloudMode())
            return;

        // Structure of formatted dependantby object
        // assettype :
        // [
        //      idvalue -> [
        //                      assetType -> type, assetIDs -> [
        //                                  id -> <ID>, name -> name
        //                               ]
        //                      ]
        // ]

        // Get all top level assets
        IDataCursor dependentByCursor = dependentBy.getCursor();
        // Built as a separate IData and swapped in at the end, so dependentBy never holds a mix of
        // the two shapes.
        IData formattedDependentType = IDataFactory.create();


        // One pass per asset type that was depended on, such as "partner".
        while(dependentByCursor.next()){
            IData assetTypeData = (IData) dependentByCursor.getValue();

            if(assetTypeData == null){
                continue;
            }

            IDataCursor assetTypeDataCursor = assetTypeData.getCursor();
            List<IData> assetValues = new ArrayList<IData>();

            // Loop through all asset ids
            while(assetTypeDataCursor.next()){
                String assetTypeDataKey = assetTypeDataCursor.getKey();

                // This is the Java Map written by aggregateDependentBy, from depending asset type
                // to the list of depending assets.
                Map<String,List<IData>> assetTypeDataValue = (Map<String,List<IData>>) assetTypeDataCursor.getValue();

                // Loop through all dependent asset types.
                IData[] assetTypeDataValueArray = new IData[assetTypeDataValue.size()];
                int index = 0;
                for(Map.Entry<String,List<IData>> entry : assetTypeDataValue.entrySet()){
                    IData dependentBy = IDataFactory.create();
                    ValuesEmulator.put(dependentBy,"assetType",entry.getKey());
                    // The list is copied into an IData[] here, so the formatted map holds plain
                    // arrays.
                    ValuesEmulator.put(dependentBy,"assetIDs",entry.getValue().toArray(new IData[0]));
                    assetTypeDataValueArray[index++] = dependentBy;
                }

                IData assetTypeDataValueFormatted = IDataFactory.create();
                ValuesEmulator.put(assetTypeDataValueFormatted,assetTypeDataKey,assetTypeDataValueArray);
                assetValues.add(assetTypeDataValueFormatted);
            }
            assetTypeDataCursor.destroy();
            // Each asset id becomes its own single-key IData in the array, so the result is keyed
            // by type, then a list of id-keyed entries.
            ValuesEmulator.put(formattedDependentType, dependentByCursor.getKey(),assetValues.toArray(new IData[0]));
        }
        dependentByCursor.destroy();
        // The formatted map replaces the raw one, and the flag then turns off further aggregation
        // until the next readFromImportData resets both.
        dependentBy = formattedDependentType;
        dependentByFormatted = true;
    }
}
