/*
 * Represents one template group as fixed-slot data: an ID, name, description, array of fields,
 * order number and display column. Both constructors use the same schema, and the protected one
 * lets a subclass add its own rows through merge. createTmpGrp rebuilds a group from a plain IData
 * by copying each key it finds, which is how Template turns stored group records into objects. The
 * IData overload of setGroupFields does the same for fields through TemplateField.createTmpFld.
 */
package com.wm.app.tn.onboarding;

import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.util.TNFixedData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

public class TemplateGroup extends TNFixedData {

	/**
	 * Protected and non-final so subclasses can reach these indexes; their order matches the rows
	 * of TemplateGroupSchema.
	 */
	protected int GROUP_ID_IDX = nextID();
	protected int GROUP_NAME_IDX = nextID();
	protected int GROUP_DESCRIPTION_IDX = nextID();
	protected int GROUP_FIELDS_IDX = nextID();
	protected int GROUP_ORDER_IDX = nextID();
	protected int DISPLAY_COLUMN_IDX = nextID();

	private static final String GROUP_ID = "GroupID";
	private static final String GROUP_Name = "GroupName";
	private static final String GROUP_Desc = "GroupDescription";
	private static final String GROUP_Fields = "GroupFields";
	private static final String GROUP_ORDER = "GroupOrder";
	private static final String DISPLAY_COLUMN = "DisplayColumn";

	public TemplateGroup() {
		super(TemplateGroupSchema());
	}

	protected TemplateGroup(Object[][] schema) {
		super(merge(TemplateGroupSchema(), schema));
	}

	public static TemplateGroup createTmpGrp(IData tmpatGrp) {
		// Null input returns null. Keys missing from the input keep the schema defaults, so
		// {GroupName: Contact, GroupOrder: 2} gives name Contact, order 2 and display column 1.
		TemplateGroup tmpGrp = null;
		if (tmpatGrp != null) {
			tmpGrp = new TemplateGroup();
			IDataCursor cur = tmpatGrp.getCursor();
			if (cur.first(TemplateGroup.GROUP_ID))
				tmpGrp.setGroupID((String) cur.getValue());

			if (cur.first(TemplateGroup.GROUP_Name))
				tmpGrp.setGroupName((String) cur.getValue());

			if (cur.first(TemplateGroup.GROUP_Desc))
				tmpGrp.setGroupDescription((String) cur.getValue());

			// A null field array is skipped because the IData overload reads its length; the cast
			// to IData[] selects that overload.
			if (cur.first(TemplateGroup.GROUP_Fields) && cur.getValue() != null)
				tmpGrp.setGroupFields((IData[]) cur.getValue());

			if (cur.first(TemplateGroup.GROUP_ORDER))
				tmpGrp.setGroupOrder((Integer) cur.getValue());

			if (cur.first(TemplateGroup.DISPLAY_COLUMN))
				tmpGrp.setDisplayColumn((Integer) cur.getValue());
		}
		return tmpGrp;
	}

	private static Object[][] TemplateGroupSchema() {
		// Order starts at 0 and display column at 1, so getGroupOrder and getDisplayColumn can
		// unbox on a new group.
		return (new Object[][] { { TemplateGroup.GROUP_ID, null }, { TemplateGroup.GROUP_Name, null },
				{ TemplateGroup.GROUP_Desc, null }, { TemplateGroup.GROUP_Fields, null },
				{ TemplateGroup.GROUP_ORDER, Integer.valueOf("0") }, { TemplateGroup.DISPLAY_COLUMN, Integer.valueOf("1") } });
	}

	public static IData create() {
		return new TemplateGroup();
	}

	@Override
	public String toString() {

		String newline = System.getProperty("line.separator");

		StringBuffer sb = new StringBuffer();

		sb.append("----------(Template Group)----------").append(newline);
		sb.append(" Group Name\t:").append(getGroupName()).append(newline);

		TemplateField[] fields = getGroupFields();

		if (fields != null) {
			for (int i = 0; i < fields.length; i++) {
				sb.append("\t\tField[" + i + "]:").append(fields[i].getFieldName()).append(newline);
			}
		}

		return sb.toString();
	}

	public final void setGroupID(String id) {
		set(this.GROUP_ID_IDX, id);
	}

	public final void setGroupName(String groupName) {
		set(this.GROUP_NAME_IDX, groupName);
	}

	public final void setGroupDescription(String Description) {
		set(this.GROUP_DESCRIPTION_IDX, Description);
	}

	public final void setGroupFields(TemplateField[] fields) {
		set(this.GROUP_FIELDS_IDX, fields);
	}

	/**
	 * Fields are converted into a local array, which is stored only after every conversion
	 * succeeds; if createTmpFld throws ProfileStoreException, the trace is printed and the group
	 * keeps its previous fields.
	 */
	public final void setGroupFields(IData[] fields) {
		try {
			final int length = fields.length;
			final TemplateField[] tmpFlds = new TemplateField[length];
			for (int i = 0; i < length; i++) {
				tmpFlds[i] = TemplateField.createTmpFld(fields[i]);
			}
			set(this.GROUP_FIELDS_IDX, tmpFlds);
		} catch (ProfileStoreException pse) {
			pse.printStackTrace();
		}
	}

	public final void setGroupOrder(int groupOrder) {
		set(this.GROUP_ORDER_IDX, Integer.valueOf(groupOrder));
	}

	public final void setDisplayColumn(int displayColumn) {
		set(this.DISPLAY_COLUMN_IDX, Integer.valueOf(displayColumn));
	}

	public final String getGroupID() {
		return ((String) get(this.GROUP_ID_IDX));
	}

	public final String getGroupName() {
		return (String) get(this.GROUP_NAME_IDX);
	}

	public final String getDescription() {
		return (String) get(this.GROUP_DESCRIPTION_IDX);
	}

	public final TemplateField[] getGroupFields() {
		return (TemplateField[]) get(this.GROUP_FIELDS_IDX);
	}

	public final int getGroupOrder() {
		return ((Integer) get(this.GROUP_ORDER_IDX)).intValue();
	}

	public final int getDisplayColumn() {
		return ((Integer) get(this.DISPLAY_COLUMN_IDX)).intValue();
	}
}
