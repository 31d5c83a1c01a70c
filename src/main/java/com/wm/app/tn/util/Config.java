package com.wm.app.tn.util;

import com.zallador.app.tn.cluster.JGroupClusterSync;

/**
 * Switches that decide how the current work runs.
 */
public class Config {

	/**
	 * Set while the current thread works on archived tasks, so the delivery queries read the
	 * archive tables.
	 */
	private static final ThreadLocal<Boolean> b2bArchiveQuery = new ThreadLocal<Boolean>();

	/**
	 * The internal id of the document being saved by the current thread, for its activity log.
	 */
	private static final ThreadLocal<String> relatedDocId = new ThreadLocal<String>();

	/**
	 * True when the caller is the My webMethods user interface. No such client calls this
	 * server, so it is always false.
	 */
	public static boolean isMWS() {
		return false;
	}

	/**
	 * True when an MWS user works on archived documents, which then are read from and logged into
	 * the archive tables. Only MWS sets this, so it is always false.
	 */
	public static boolean isMWSArchiveQuery() {
		return false;
	}

	/**
	 * True when an MWS user retransmits an archived document. Only MWS sets this, so it is
	 * always false.
	 */
	public static boolean isRetransaction() {
		return false;
	}

	public static boolean isB2BArchiveQuery() {
		return Boolean.TRUE.equals(b2bArchiveQuery.get());
	}

	/**
	 * Set before work on archived tasks, and reset to false after it, on the same thread.
	 */
	public static void setB2BArchiveQuery(boolean archive) {
		if (archive) {
			b2bArchiveQuery.set(Boolean.TRUE);
		} else {
			b2bArchiveQuery.remove();
		}
	}

	public static String getRelatedDocIdFromSession() {
		return relatedDocId.get();
	}

	public static void setRelatedDocIdIntoSession(String docId) {
		relatedDocId.set(docId);
	}

	public static void reSetRelatedDocIdIntoSession() {
		relatedDocId.remove();
	}

	/**
	 * Cluster changes go through JGroups once its channel is up; otherwise they are sent to the
	 * peer servers by remote invoke.
	 */
	public static boolean useJGroupsCluster() {
		return JGroupClusterSync.getInstance().isInitialized();
	}

	/**
	 * The remote server aliases of the peer servers that cluster changes are sent to.
	 */
	public static String[] getClusterSyncAliases() {
		throw new UnsupportedOperationException("gap: 11");
	}
}
