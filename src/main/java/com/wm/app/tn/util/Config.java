package com.wm.app.tn.util;

import com.wm.app.b2b.server.Server;

import java.io.File;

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
	 * True when the caller is the portal's user interface. No such client calls this
	 * server, so it is always false.
	 */
	public static boolean isMWS() {
		return false;
	}

	/**
	 * True when the current work is on archived documents, which then are read from and logged into
	 * the archive tables: set on the current thread by setB2BArchiveQuery.
	 */
	public static boolean isMWSArchiveQuery() {
		return isB2BArchiveQuery();
	}

	/**
	 * True when a portal user retransmits an archived document. Only the portal sets this, so it is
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
	 * True when cluster changes go through the JGroups channel (tn.cluster.useJGroups), which the package start
	 * then opens; otherwise they are sent to the peer servers by remote invoke.
	 */
	public static boolean useJGroupsCluster() {
		return Boolean.getBoolean("tn.cluster.useJGroups");
	}

	/**
	 * The JGroups stack file: tn.cluster.jGroups.configFile (default jgroups.xml) in the package's config folder.
	 */
	public static File getJGroupsConfigFile() {
		return new File(Server.getResources().getPackageConfigDir("WmTN"),
				System.getProperty("tn.cluster.jGroups.configFile", "jgroups.xml"));
	}

	/**
	 * The remote server aliases of the peer servers that cluster changes are sent to: the comma-separated list of
	 * tn.cluster.remoteAliases; null when there is none.
	 */
	public static String[] getClusterSyncAliases() {
		String aliases = System.getProperty("tn.cluster.remoteAliases", "").trim();
		return aliases.isEmpty() ? null : aliases.split("\\s*,\\s*");
	}
}
