/*
 * Holds one onboarding template as fixed-slot data: an ID, name, description, custom service,
 * enabled flag and an array of groups, each read and written through a numeric slot index. The
 * constructor seeds every slot, with enabled starting at 0 and the rest null. Groups may be stored
 * either as TemplateGroup objects or as plain IData records, and getTemplateGroups turns either
 * into TemplateGroup objects. Both toString and getQuestionnaireIData read groups through it, and
 * getQuestionnaireIData flattens groups and fields into a nested name-to-value IData.
 */
package com.wm.app.tn.onboarding;

import com.wm.app.tn.util.TNFixedData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

public class Template extends TNFixedData {

	/**
	 * Slot indexes, declared in the same order as the rows of the constructor's schema; the
	 * getters and setters here use only these indexes, not the key strings.
	 */
	private final int TEMPLATEID_IDX = nextID();
	private final int NAME_IDX = nextID();
	private final int DESCRIPTION_IDX = nextID();
	private final int CUSTOMSERVICE_IDX = nextID();
	private final int ENABLED_IDX = nextID();
	private final int TEMPLATEGROUPS_IDX = nextID();

	private static final String TEMPLATEID = "templateId";
	private static final String TEMPLATENAME = "templateName";
	private static final String DESCRIPTION = "description";
	private static final String CUSTOMSERVICE = "customService";
	private static final String ENABLED = "enabled";
	private static final String TEMPLATEGROUPS = "templateGroups";

	public static IData create() {
		return new Template();
	}

	public Template() {
		// Each schema row pairs a key with its starting value; enabled starts as Integer 0 so
		// getEnabled can unbox it on a template whose flag was never set.
		super(new Object[][] { { Template.TEMPLATEID, null }, { Template.TEMPLATENAME, null },
				{ Template.DESCRIPTION, null }, { Template.CUSTOMSERVICE, null }, { Template.ENABLED, Integer.valueOf("0") },
				{ Template.TEMPLATEGROUPS, null } });
	}

	@Override
	public String toString() {

		String newline = System.getProperty("line.separator");

		StringBuffer sb = new StringBuffer();

		sb.append("----------(Template)----------").append(newline);
		sb.append("Template ID\t: ").append(getTemplateId()).append(newline);
		sb.append("Template Name\t: ").append(getTemplateName()).append(newline);
		sb.append("Template Desc\t: ").append(getDescription()).append(newline);
		sb.append("Custom Svc\t: ").append(getCustomService()).append(newline);
		sb.append("Enabled\t\t: ").append(getEnabled()).append(newline);

		TemplateGroup[] groups = getTemplateGroups();

		if (groups != null) {
			for (TemplateGroup grp : groups) {
				sb.append(grp.toString());
			}
		}

		return sb.toString();
	}

	public final void setTemplateId(String templateId) {
		set(this.TEMPLATEID_IDX, templateId);
	}

	public final void setTemplateName(String templateName) {
		set(this.NAME_IDX, templateName);
	}

	public final void setDescription(String desc) {
		set(this.DESCRIPTION_IDX, desc);
	}

	public final void setCustomService(String customService) {
		set(this.CUSTOMSERVICE_IDX, customService);
	}

	public final void setEnabled(int enabled) {
		set(this.ENABLED_IDX, Integer.valueOf(enabled));
	}

	public final void setTemplateGroups(TemplateGroup[] templateGroups) {
		set(this.TEMPLATEGROUPS_IDX, templateGroups);
	}

	public final String getTemplateId() {
		return (String) get(this.TEMPLATEID_IDX);
	}

	public final String getTemplateName() {
		return (String) get(this.NAME_IDX);
	}

	public final String getDescription() {
		return (String) get(this.DESCRIPTION_IDX);
	}

	public final String getCustomService() {
		return (String) get(this.CUSTOMSERVICE_IDX);
	}

	public final int getEnabled() {
		return ((Integer) get(this.ENABLED_IDX)).intValue();
	}

	public final TemplateGroup[] getTemplateGroups() {
		// TemplateGroup objects are themselves IData, because a Template is returned as IData from
		// create, so a stored TemplateGroup array also takes this branch. Each call therefore
		// builds new group objects through createTmpGrp, and changes made to the returned groups
		// are not kept unless they are passed back to setTemplateGroups.
		if (get(this.TEMPLATEGROUPS_IDX) != null && get(this.TEMPLATEGROUPS_IDX) instanceof IData[]) {
			final int length = ((IData[]) get(TEMPLATEGROUPS_IDX)).length;
			final IData[] tmpGrpsIData = ((IData[]) get(TEMPLATEGROUPS_IDX));
			final TemplateGroup[] tmpGrps = new TemplateGroup[length];
			for (int i = 0; i < length; i++) {
				tmpGrps[i] = TemplateGroup.createTmpGrp(tmpGrpsIData[i]);
			}
			return tmpGrps;
		} else {
			// Reached when the slot holds null or something other than an IData array; null comes
			// back unchanged.
			return (TemplateGroup[]) get(this.TEMPLATEGROUPS_IDX);
		}
	}

	/**
	 * Builds an IData with a "Template" entry holding, per group name, the group's field names and values.
	 */
	public final IData getQuestionnaireIData() {

		final IData questionnaireIData = IDataFactory.create();
		final IDataCursor questionnaireDataCursor = questionnaireIData.getCursor();
		final IData templateIData = IDataFactory.create();
		final IDataCursor templateCursor = templateIData.getCursor();

		final TemplateGroup[] templateGroups = getTemplateGroups();

		// A null group array, or a null field array below, counts as empty, so a template without
		// groups yields {Template: {}}.
		for (TemplateGroup templateGroup : templateGroups == null ? new TemplateGroup[0] : templateGroups) {

			final IData templateGroupIData = IDataFactory.create();
			final IDataCursor tempGrpCur = templateGroupIData.getCursor();

			final TemplateField[] templateFields = templateGroup.getGroupFields();

			for (TemplateField templateField : templateFields == null ? new TemplateField[0] : templateFields) {
				// Each field becomes a name-to-value entry in its group's record, so a group
				// Contact with fields email=a and phone=b gives {Template: {Contact: {email: a,
				// phone: b}}}.
				tempGrpCur.insertAfter(templateField.getFieldName(), templateField.getFieldValue());
			}

			templateCursor.insertAfter(templateGroup.getGroupName(), templateGroupIData);
			// Each group's cursor is released once its record is filled; the two outer cursors are
			// released only after the Template entry has been added.
			tempGrpCur.destroy();
		}

		questionnaireDataCursor.insertAfter("Template", templateIData);

		templateCursor.destroy();
		questionnaireDataCursor.destroy();

		return questionnaireIData;
	}
}
