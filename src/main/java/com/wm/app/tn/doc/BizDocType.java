package com.wm.app.tn.doc;

import com.wm.app.tn.route.PreRoutingFlags;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.util.coder.IDataCodable;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A document type: what kind of document it recognizes, the attributes it extracts (one transform
 * an attribute, some of them required), the services that verify, sign and validate its
 * documents, its pre-routing flags and its business monitoring settings.
 */
public class BizDocType implements IDataCodable, Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String type;
	private boolean deleted;

	/**
	 * Attribute id to the transform that fills the attribute.
	 */
	private final Map<String, BizDocAttributeTransform> transforms = new LinkedHashMap<String, BizDocAttributeTransform>();

	/**
	 * The ids of the attributes every document of the type must have.
	 */
	private final Set<String> requiredAttributes = new LinkedHashSet<String>();

	private String verificationService;
	private String signingService;
	private String validationService;
	private PreRoutingFlags preRoutingFlags = new PreRoutingFlags();
	private boolean monitored;
	private boolean attributeListEventOption;
	private IData bamMonitoringAttributes;
	private String bamEventMap;

	public BizDocType() {
	}

	/**
	 * A new document of this type.
	 */
	public BizDocEnvelope newEnvelope() {
		return new BizDocEnvelope(this);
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

	/**
	 * The kind of document the type recognizes.
	 */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * The ids of the type's attributes, or null when it has none.
	 */
	public Enumeration<String> getAttributeIds() {
		return transforms.isEmpty() ? null : Collections.enumeration(transforms.keySet());
	}

	public BizDocAttribute getAttribute(String attributeId) {
		BizDocAttributeTransform t = transforms.get(attributeId);
		return t == null ? null : t.getAttribute();
	}

	public BizDocAttributeTransform getAttributeTransform(String attributeId) {
		return transforms.get(attributeId);
	}

	/**
	 * Adds or replaces the transform of its attribute.
	 */
	public void setAttributeTransform(BizDocAttributeTransform transform) {
		transforms.put(transform.getAttribute().getId(), transform);
	}

	/**
	 * Drops the attribute, its transform and its requirement.
	 */
	public void removeAttribute(BizDocAttribute attribute) {
		transforms.remove(attribute.getId());
		requiredAttributes.remove(attribute.getId());
	}

	public boolean isAttributeRequired(String attributeId) {
		return requiredAttributes.contains(attributeId);
	}

	public void setAttributeRequirement(String attributeId, boolean required) {
		if (required) {
			requiredAttributes.add(attributeId);
		} else {
			requiredAttributes.remove(attributeId);
		}
	}

	/**
	 * The service that verifies the signature of the type's documents, or null.
	 */
	public NSName getVerificationService() {
		return toNSName(verificationService);
	}

	public void setVerificationService(String verificationService) {
		this.verificationService = verificationService;
	}

	/**
	 * The service that signs the type's documents, or null.
	 */
	public NSName getSigningService() {
		return toNSName(signingService);
	}

	public void setSigningService(String signingService) {
		this.signingService = signingService;
	}

	/**
	 * The service that validates the type's documents, or null.
	 */
	public NSName getValidationService() {
		return toNSName(validationService);
	}

	public void setValidationService(String validationService) {
		this.validationService = validationService;
	}

	private static NSName toNSName(String service) {
		return service == null || service.isEmpty() ? null : NSName.create(service);
	}

	public PreRoutingFlags getPreRoutingFlags() {
		return preRoutingFlags;
	}

	public void setPreRoutingFlags(PreRoutingFlags preRoutingFlags) {
		this.preRoutingFlags = preRoutingFlags;
	}

	/**
	 * True when the type's documents are reported to business activity monitoring.
	 */
	public boolean isMonitored() {
		return monitored;
	}

	public void setMonitored(boolean monitored) {
		this.monitored = monitored;
	}

	/**
	 * True when a monitoring event is made for each position of the monitored list attributes.
	 */
	public boolean isAttributeListEventOption() {
		return attributeListEventOption;
	}

	public void setAttributeListEventOption(boolean attributeListEventOption) {
		this.attributeListEventOption = attributeListEventOption;
	}

	/**
	 * The monitored attributes: attribute id (or a fixed name such as "Sender") to
	 * {OriginalAttributeName, listCount}.
	 */
	public IData getBAMMonitoringAttributes() {
		return bamMonitoringAttributes;
	}

	public void setBAMMonitoringAttributes(IData bamMonitoringAttributes) {
		this.bamMonitoringAttributes = bamMonitoringAttributes;
	}

	/**
	 * The name of the monitoring event map of the type.
	 */
	public String getBAMEventMap() {
		return bamEventMap;
	}

	public void setBAMEventMap(String bamEventMap) {
		this.bamEventMap = bamEventMap;
	}

	/**
	 * The type as a document. Values that are objects of the type, such as the pre-routing flags,
	 * are the type's own, not copies.
	 */
	public IData getIData() {
		IData data = IDataFactory.create();
		IDataCursor cur = data.getCursor();
		cur.insertAfter("TypeID", id);
		cur.insertAfter("TypeName", name);
		cur.insertAfter("Type", type);
		cur.insertAfter("Deleted", Boolean.valueOf(deleted));
		cur.insertAfter("AttributeTransforms", transforms.values().toArray(new BizDocAttributeTransform[transforms.size()]));
		cur.insertAfter("RequiredAttributes", requiredAttributes.toArray(new String[requiredAttributes.size()]));
		cur.insertAfter("VerificationService", verificationService);
		cur.insertAfter("SigningService", signingService);
		cur.insertAfter("ValidationService", validationService);
		cur.insertAfter("PreRoutingFlags", preRoutingFlags);
		cur.insertAfter("Monitored", Boolean.valueOf(monitored));
		cur.insertAfter("AttributeListEventOption", Boolean.valueOf(attributeListEventOption));
		cur.insertAfter("BAMMonitoringAttributes", bamMonitoringAttributes);
		cur.insertAfter("BAMEventMap", bamEventMap);
		cur.destroy();
		return data;
	}

	/**
	 * Keys absent from the data leave their fields as they are.
	 */
	public void setIData(IData data) {
		if (data == null) {
			return;
		}
		IDataCursor cur = data.getCursor();
		if (cur.first("TypeID")) id = (String) cur.getValue();
		if (cur.first("TypeName")) name = (String) cur.getValue();
		if (cur.first("Type")) type = (String) cur.getValue();
		if (cur.first("Deleted")) deleted = Boolean.TRUE.equals(cur.getValue());
		if (cur.first("AttributeTransforms")) {
			transforms.clear();
			Object[] all = (Object[]) cur.getValue();
			if (all != null) {
				for (Object t : all) {
					setAttributeTransform((BizDocAttributeTransform) t);
				}
			}
		}
		if (cur.first("RequiredAttributes")) {
			requiredAttributes.clear();
			String[] ids = (String[]) cur.getValue();
			if (ids != null) {
				Collections.addAll(requiredAttributes, ids);
			}
		}
		if (cur.first("VerificationService")) verificationService = (String) cur.getValue();
		if (cur.first("SigningService")) signingService = (String) cur.getValue();
		if (cur.first("ValidationService")) validationService = (String) cur.getValue();
		if (cur.first("PreRoutingFlags")) preRoutingFlags = (PreRoutingFlags) cur.getValue();
		if (cur.first("Monitored")) monitored = Boolean.TRUE.equals(cur.getValue());
		if (cur.first("AttributeListEventOption")) attributeListEventOption = Boolean.TRUE.equals(cur.getValue());
		if (cur.first("BAMMonitoringAttributes")) bamMonitoringAttributes = (IData) cur.getValue();
		if (cur.first("BAMEventMap")) bamEventMap = (String) cur.getValue();
		cur.destroy();
	}

	public String toString() {
		return "Type ID: " + id + "\nType Name: " + name + "\nAttributes: " + transforms.keySet();
	}
}
