/*
 * Singleton that joins a JGroups channel, broadcasts IData pipelines to the other cluster members,
 * and hands each IData it receives to ClusterSyncUtil.processChangeReq, keyed by the pipeline's
 * change_type value. init must succeed before send does anything: a failed init leaves initialized
 * false, and send then only logs a warning. Own messages are discarded, so a node never re-applies
 * a change it sent itself. shutdown closes the channel but leaves initialized set, which is why
 * send also checks isClosed.
 */
package com.zallador.app.tn.cluster;

import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.ClusterSyncUtil;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.io.File;

import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.ReceiverAdapter;
import org.jgroups.View;

public final class JGroupClusterSync {

	private JChannel channel;
	
	private boolean initialized = false;
	
	private static final String DEFAULT_CLUSTER_NAME = "webmethods-b2b";
	
	private static final JGroupClusterSync _instance = new JGroupClusterSync();
	
	private JGroupClusterSync() {
	}
	
	public static final synchronized JGroupClusterSync getInstance() {
		return _instance;
	}
	
	public void init(File config) {
		try {
			SystemLog2.logInfo(2, 27100);

			this.channel = new JChannel(config.getAbsolutePath());
			this.channel.setDiscardOwnMessages(true);
			this.channel.setReceiver(new JGroupReceiverAdapter());
			// Only nodes whose tn.cluster.jGroups.clustername system property resolves to the same
			// name join the same group; without the property the default name is used.
			this.channel.connect(System.getProperty("tn.cluster.jGroups.clustername", DEFAULT_CLUSTER_NAME));

			SystemLog2.logInfo(2, 27101);
			
			this.initialized = true;
		} catch (Exception e) {
			// Any failure while creating, configuring or connecting the channel lands here, and
			// send skips broadcasting from then on.
			this.initialized = false;
			SystemLog2.logError(2, 27102, SystemLog2.getMessage(e));
			SystemLog2.logError(e);
		}
	}
	
	public boolean isInitialized() {
		return this.initialized;
	}
	
	public void shutdown() {
		try {
			SystemLog2.logInfo(2, 27103);
			if (this.channel != null) {
				this.channel.close();
			}
			SystemLog2.logInfo(2, 27104);
		} catch (Exception e) {
			SystemLog2.logError(2, 27105, SystemLog2.getMessage(e));
			SystemLog2.logError(e);
		}				
	}
	
	public void send(final IData data) throws Exception {
		if (this.initialized && !this.channel.isClosed()) {
			final Message message = new Message().setFlag(Message.Flag.RSVP_NB);
			message.setObject(data);
			SystemLog2.log(5, 2, 27107);
			this.channel.send(message);
			SystemLog2.log(5, 2, 27108);
		} else {
			SystemLog2.logWarning(2, 27106);
		}
	}
	
	private static final class JGroupReceiverAdapter extends ReceiverAdapter {
		
		@Override
		public void receive(Message msg) {
			final Object o = msg.getObject();
			if (o instanceof IData) {
				SystemLog2.log(5, 2, 27109);
				final IData pipeline = (IData) o;
				final int change_type = ValuesEmulator.getInt(pipeline, "change_type", 0);
				ClusterSyncUtil.processChangeReq(change_type, pipeline);
			} else {
				SystemLog2.logWarning(2, 27110);
			}
		}
		
		@Override
		public void viewAccepted(View view) {
			SystemLog2.log(5, 2, 27111, view.toString());
		}
	}	

}
