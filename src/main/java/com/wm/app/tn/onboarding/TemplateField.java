/*
 * Wraps one template field as a two-entry record of name and value. It is built either empty or
 * from an IData whose FieldName and FieldValue keys are copied in.
 */
package com.wm.app.tn.onboarding;

import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.util.TNFixedData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

/**
 * A field of a template group: its name and its value.
 */
public class TemplateField extends TNFixedData {

	/**
	 * These positions are instance fields set from nextID() as each object is built, in
	 * declaration order, so the name's position is assigned before the value's.
	 */
	protected int FIELD_NAME_IDX = nextID();
	protected int FIELD_VALUE_IDX = nextID();

	private static final String FIELD_NAME = "FieldName";
	private static final String FIELD_VALUE = "FieldValue";

	public TemplateField() {
		super(TemplateFieldSchema());
	}

	/**
	 * A null input returns null. Only keys present in the input are copied; absent ones stay null.
	 */
	public static TemplateField createTmpFld(IData tmpatFld) throws ProfileStoreException {
		TemplateField tmpFld = null;
		if (tmpatFld != null) {
			tmpFld = new TemplateField();
			// The cursor looks up each key by name, so the order of keys in the input does not
			// matter, and the cursor is destroyed once both are read.
			IDataCursor cur = tmpatFld.getCursor();
			if (cur.first(TemplateField.FIELD_NAME))
				tmpFld.setFieldName((String) cur.getValue());

			if (cur.first(TemplateField.FIELD_VALUE))
				tmpFld.setFieldValue(cur.getValue());
			cur.destroy();
		}
		return tmpFld;
	}

	private static Object[][] TemplateFieldSchema() {
		return (new Object[][] { { TemplateField.FIELD_NAME, null }, { TemplateField.FIELD_VALUE, null } });
	}

	public final void setFieldName(String fieldName) {
		set(this.FIELD_NAME_IDX, fieldName);
	}

	public final void setFieldValue(Object fieldValue) {
		set(this.FIELD_VALUE_IDX, fieldValue);
	}

	public final String getFieldName() {
		return (String) get(this.FIELD_NAME_IDX);
	}

	public final Object getFieldValue() {
		return get(this.FIELD_VALUE_IDX);
	}
}
