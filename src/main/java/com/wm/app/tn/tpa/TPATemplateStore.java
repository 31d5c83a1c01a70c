package com.wm.app.tn.tpa;

import com.wm.app.tn.db.TPATemplateOps;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.ClusterSyncUtil;

import java.sql.SQLException;
import java.util.List;

/**
 * The server's TPA templates (cloud only), cached in a TPATemplateCache.
 */
public class TPATemplateStore {

    private static TPATemplateStore store = null;

    private final TPATemplateCache cache;

    private TPATemplateStore() throws TPATemplateException {
        cache = new TPATemplateCache();
    }

    /**
     * The store, initialized on first use.
     */
    public static synchronized TPATemplateStore current() throws TPATemplateException {
        if (store == null)
            store = new TPATemplateStore();
        return store;
    }

    /**
     * The template with the given ID, or null. A template not in the cache is read from the
     * template table and cached.
     */
    public TPATemplateDef getTPATemplate(String templateID) throws TPATemplateException {
        TPATemplateDef template = cache.get(templateID);
        if (template != null)
            return template;
        try {
            template = TPATemplateOps.getTemplate(templateID);
        } catch (SQLException e) {
            throw error(e);
        }
        if (template != null)
            cache.put(template);
        return template;
    }

    /**
     * Adds an imported template, or with force replaces the existing one of the same ID. The
     * other servers of the cluster are told of the change.
     */
    public void importTPATemplate(TPATemplateDef template, boolean force) throws TPATemplateException {
        try {
            boolean exists = TPATemplateOps.getTemplate(template.getTemplateID()) != null;
            if (exists && !force)
                return;
            TPATemplateOps.saveTemplate(template, exists);
        } catch (SQLException e) {
            throw error(e);
        }
        cache.put(template);
        ClusterSyncUtil.notifyChange(ClusterSyncUtil.TPA_TEMPLATE_CHANGE, null);
    }

    /**
     * Reloads the cache from the template table (after a change on another server of the
     * cluster).
     */
    public static void fillCache() throws TPATemplateException {
        TPATemplateCache cache = current().cache;
        List<TPATemplateDef> templates;
        try {
            templates = TPATemplateOps.getAllTemplates();
        } catch (SQLException e) {
            throw error(e);
        }
        cache.deleteAll();
        for (TPATemplateDef template : templates)
            cache.put(template);
    }

    private static TPATemplateException error(SQLException e) {
        return new TPATemplateException(SystemLog2.clientFormat(3, 6004), "TPATemplate", e.getMessage());
    }
}
