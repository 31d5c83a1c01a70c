/*
 * Tests onboarding templates: installing them from seed data, replacing one that has the same id,
 * building the questionnaire IData from groups and fields, and the fixed key indexes of
 * TemplateGroup subclasses. template() builds a template with one "Corporation" group holding one
 * "Company" field. install() passes the template through XML encoding and decoding before
 * installTemplateData, then reads the stored rows back with binDecode.
 */
package com.wm.app.tn.onboarding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.wm.app.tn.TestHome;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.util.IDataCodingUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.ValuesEmulator;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class TemplateTest {

	private static Template template(String id, String name, String company) {
		TemplateField field = new TemplateField();
		field.setFieldName("Company");
		field.setFieldValue(company);
		TemplateGroup group = new TemplateGroup();
		group.setGroupName("Corporation");
		group.setGroupFields(new TemplateField[] { field });
		Template t = new Template();
		t.setTemplateId(id);
		t.setTemplateName(name);
		t.setTemplateGroups(new TemplateGroup[] { group });
		return t;
	}

	/** Installs the template as the seed data of init.xml holds it (written as XML and read back), then reads the stored ones. */
	private static List<Template> install(Template t) throws Exception {
		IData seed = new Values();
		ValuesEmulator.put(seed, "onboardingTemplates", new Template[] { t });
		TemplateUtils.installTemplateData(new IDataXMLCoder().decode(new ByteArrayInputStream(IDataCodingUtil.xmlEncode(seed))));
		List<Template> all = new ArrayList<Template>();
		Connection conn = Datastore.getConnection();
		try (Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT TemplateData FROM OnboardingTemplate WHERE TemplateID = '" + t.getTemplateId() + "'")) {
			while (rs.next()) {
				all.add((Template) IDataCodingUtil.binDecode(rs.getBytes(1)));
			}
		} finally {
			Datastore.releaseConnection(conn);
		}
		return all;
	}

	@Test
	void installsTheTemplatesOfTheSeedData() throws Exception {
		TestHome.start();
		// A random id per run keeps rows left by other runs out of the count.
		String id = "tmpl-" + UUID.randomUUID();
		try {
			List<Template> rows = install(template(id, "Suppliers", "Acme"));
			assertEquals(1, rows.size());
			assertEquals("Suppliers", rows.get(0).getTemplateName());
			// The questionnaire nests the group name, then the field name, then its value under
			// "Template", e.g. Corporation, then Company, then Acme.
			IData q = (IData) ValuesEmulator.get(rows.get(0).getQuestionnaireIData(), "Template");
			assertEquals("Acme", ValuesEmulator.get((IData) ValuesEmulator.get(q, "Corporation"), "Company"));

			// installed again, the template of the same id is replaced
			rows = install(template(id, "Buyers", "Zenith"));
			// Still one row, so the second install replaced the first rather than adding to it.
			assertEquals(1, rows.size());
			assertEquals("Zenith", rows.get(0).getTemplateGroups()[0].getGroupFields()[0].getFieldValue());
		} finally {
			// The row is deleted even when an assertion fails, so the next run starts clean.
			Connection conn = Datastore.getConnection();
			try (Statement stmt = conn.createStatement()) {
				stmt.executeUpdate("DELETE FROM OnboardingTemplate WHERE TemplateID = '" + id + "'");
			} finally {
				Datastore.releaseConnection(conn);
			}
		}
	}

	@Test
	void questionnaireOfTemplateWithoutGroupsOrFieldsIsEmpty() {
		// A template with no groups yields an empty "Template" map.
		assertEquals(0, ValuesEmulator.getKeys((IData) ValuesEmulator.get(new Template().getQuestionnaireIData(), "Template")).length);
		TemplateGroup group = new TemplateGroup();
		group.setGroupName("Corporation");
		Template t = new Template();
		t.setTemplateGroups(new TemplateGroup[] { group });
		IData q = (IData) ValuesEmulator.get(t.getQuestionnaireIData(), "Template");
		// A group with no fields still appears, as an empty map.
		assertEquals(0, ValuesEmulator.getKeys((IData) ValuesEmulator.get(q, "Corporation")).length);
	}

	/** A group kind with a key of its own after those of TemplateGroup. */
	static class RatedGroup extends TemplateGroup {
		/**
		 * Java runs field initializers after the superclass constructor, so nextID() gives the
		 * index that follows TemplateGroup's own keys; the test expects 6.
		 */
		final int RATING_IDX = nextID();

		RatedGroup() {
			// The extra key "Rating" is declared with a default value of 5.
			super(new Object[][] { { "Rating", Integer.valueOf(5) } });
		}

		Object rating() {
			return get(RATING_IDX);
		}
	}

	@Test
	void fixedKeysKeepTheirIndexAcrossSubclassesAndCannotChange() {
		RatedGroup g = new RatedGroup();
		assertEquals(6, g.RATING_IDX);
		assertEquals(5, g.rating());
		assertEquals(1, g.getDisplayColumn());
		IDataCursor c = g.getCursor();
		// insertAfter on the fixed key "Rating" replaces its value, while the unknown key "Other"
		// is not added at all.
		c.insertAfter("Rating", Integer.valueOf(3));
		c.insertAfter("Other", "x");
		assertEquals(3, g.rating());
		assertFalse(c.first("Other"));
		// The last key is still "Rating", so neither insert grew the record.
		c.last();
		assertEquals("Rating", c.getKey());
		assertThrows(UnsupportedOperationException.class, c::delete);
	}
}
