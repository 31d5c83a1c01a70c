package com.wm.app.tn.tpa;

import com.wm.app.tn.util.TNFixedData;

/**
 * A TPA template (cloud only): a named starting point for new TPAs. Its type is "SYSTEM" for the
 * templates that come with the server, anything else for user-made ones.
 */
public class TPATemplateDef extends TNFixedData {
    private static final long serialVersionUID = 1L;

    private final int TEMPLATEID_IDX = nextID();
    private final int TEMPLATENAME_IDX = nextID();
    private final int TYPE_IDX = nextID();

    public TPATemplateDef() {
        super(new Object[][] { { "TemplateID", null }, { "TemplateName", null }, { "Type", null } });
    }

    public String getTemplateID() {
        return (String) get(TEMPLATEID_IDX);
    }

    public void setTemplateID(String templateID) {
        set(TEMPLATEID_IDX, templateID);
    }

    public String getTemplateName() {
        return (String) get(TEMPLATENAME_IDX);
    }

    public void setTemplateName(String templateName) {
        set(TEMPLATENAME_IDX, templateName);
    }

    public String getType() {
        return (String) get(TYPE_IDX);
    }

    public void setType(String type) {
        set(TYPE_IDX, type);
    }

    /**
     * One line for the activity log.
     */
    public String toLogAsString() {
        return "Template ID: " + getTemplateID() + ", Template Name: " + getTemplateName()
                + ", Type: " + getType();
    }
}
