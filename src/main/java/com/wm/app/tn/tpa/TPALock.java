package com.wm.app.tn.tpa;

/**
 * A held lock on one TPA record, with the TPA as it was read under the lock. The lock object is
 * the datastore's record lock (a DBLock); TPAOps releases it through releaseTPALock.
 */
public class TPALock {

    private Object lock;
    private TPA tpa;
    private boolean released;
    private TPAException error;

    public TPALock(Object lock, TPA tpa) {
        this.lock = lock;
        this.tpa = tpa;
    }

    public Object getLock() {
        return lock;
    }

    /** The TPA read when the lock was taken. */
    public TPA getTPA() {
        return tpa;
    }

    public String getSenderID() {
        return tpa.getSenderID();
    }

    public String getReceiverID() {
        return tpa.getReceiverID();
    }

    public String getAgreementID() {
        return tpa.getAgreementID();
    }

    public boolean isReleased() {
        return released;
    }

    public void setReleased(boolean released) {
        this.released = released;
    }

    /**
     * The last error met while the lock was held, or null.
     */
    public TPAException getError() {
        return error;
    }

    /**
     * Records an error met while the lock was held.
     */
    public void setError(String msg, String location, String detail) {
        error = new TPAException(msg, location, detail);
    }
}
