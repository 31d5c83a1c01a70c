package com.wm.app.tn.tpa;

import com.wm.app.tn.db.TPAOps;
import com.wm.app.tn.err.SystemLog2;

import java.sql.SQLException;

/**
 * The server's TPAs: TPAOps for the TPA table, with recently used TPAs cached in a TempCache.
 */
public class TPAStore {

    private static TPAStore store = null;

    private final TempCache cache;

    private TPAStore() {
        cache = new TempCache();
    }

    /**
     * The store, initialized on first use.
     */
    public static synchronized TPAStore current() throws TPAException {
        if (store == null)
            store = new TPAStore();
        return store;
    }

    /**
     * The TPA for sender, receiver and agreement ID, or null. A TPA not in the cache is read
     * from the TPA table and cached.
     */
    public TPA getTPA(String senderID, String receiverID, String agreementID) throws TPAException {
        TPA tpa = cache.get(senderID, receiverID, agreementID);
        if (tpa != null)
            return tpa;
        try {
            tpa = TPAOps.getTPA(senderID, receiverID, agreementID);
        } catch (SQLException e) {
            throw new TPAException(SystemLog2.clientFormat(3, 6004), "TPA", e.getMessage());
        }
        if (tpa != null)
            cache.put(senderID, receiverID, agreementID, tpa);
        return tpa;
    }

    /**
     * Adds an imported TPA, or with force replaces the existing one of the same sender, receiver
     * and agreement ID.
     */
    public static void importTPA(TPA tpa, boolean force) throws TPAException {
        try {
            TPAOps.importTPA(tpa, force);
        } catch (SQLException e) {
            throw new TPAException(SystemLog2.clientFormat(3, 6004), "TPA", e.getMessage());
        } finally {
            // the cached TPA of that key, if any, is read again on its next use
            if (tpa != null)
                current().cache.delete(tpa.getSenderID(), tpa.getReceiverID(), tpa.getAgreementID());
        }
    }

    /**
     * Reloads the cache from the TPA table (after a change on another server of the cluster).
     */
    public static void fillCache() throws TPAException {
        TempCache cache = current().cache;
        TPA[] tpas;
        try {
            tpas = TPAOps.getAllTPAs(true);
        } catch (SQLException e) {
            throw new TPAException(SystemLog2.clientFormat(3, 6004), "TPA", e.getMessage());
        }
        cache.deleteAll();
        for (int i = 0; tpas != null && i < tpas.length; i++)
            cache.put(tpas[i].getSenderID(), tpas[i].getReceiverID(), tpas[i].getAgreementID(), tpas[i]);
    }
}
