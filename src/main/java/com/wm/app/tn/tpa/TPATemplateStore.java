package com.wm.app.tn.tpa;

/**
 * The server's TPA templates (cloud only), cached in a TPATemplateCache.
 */
public class TPATemplateStore {

    /**
     * The store, initialized on first use.
     */
    public static TPATemplateStore current() throws TPATemplateException {
        throw new UnsupportedOperationException("gap: 7");
    }

    /**
     * The template with the given ID, or null.
     */
    public TPATemplateDef getTPATemplate(String templateID) throws TPATemplateException {
        throw new UnsupportedOperationException("gap: 7");
    }

    /**
     * Adds an imported template, or with force replaces the existing one of the same ID.
     */
    public void importTPATemplate(TPATemplateDef template, boolean force) throws TPATemplateException {
        throw new UnsupportedOperationException("gap: 7");
    }

    /**
     * Reloads the cache from the template table (after a change on another server of the
     * cluster).
     */
    public static void fillCache() throws TPATemplateException {
        throw new UnsupportedOperationException("gap: 7");
    }
}
