package com.wm.app.tn.tpa;

/**
 * The server's TPAs: TPAOps for the TPA table, with recently used TPAs cached in a TempCache.
 */
public class TPAStore {

    /**
     * The store, initialized on first use.
     */
    public static TPAStore current() throws TPAException {
        throw new UnsupportedOperationException("gap: 7");
    }

    /**
     * The TPA for sender, receiver and agreement ID, or null.
     */
    public TPA getTPA(String senderID, String receiverID, String agreementID) throws TPAException {
        throw new UnsupportedOperationException("gap: 7");
    }

    /**
     * Adds an imported TPA, or with force replaces the existing one of the same sender, receiver
     * and agreement ID.
     */
    public static void importTPA(TPA tpa, boolean force) throws TPAException {
        throw new UnsupportedOperationException("gap: 7");
    }

    /**
     * Reloads the cache from the TPA table (after a change on another server of the cluster).
     */
    public static void fillCache() throws TPAException {
        throw new UnsupportedOperationException("gap: 7");
    }
}
