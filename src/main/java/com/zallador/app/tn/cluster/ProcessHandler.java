/*
 * Runs change processing on one background thread, so accepted changes are handled one at a time
 * in the order process is called. listener.accept is checked on the caller's thread, and only
 * accepted changes are queued. Each job first sets the thread's invoke state to run as the
 * Administrator user, then calls processChange between two log entries.
 */
package com.zallador.app.tn.cluster;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.tn.err.SystemLog2;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ProcessHandler {

	private Executor jobExecuter;
	
	public ProcessHandler() {
		this.jobExecuter = Executors.newSingleThreadExecutor();
	}
	
	
	public void process(final ChangeListener listener, final ChangeType changeType) {
		if (listener.accept(changeType)) {			
			this.jobExecuter.execute(new Runnable() {
				@Override
				public void run() {
					prepareInvokeState();
					SystemLog2.log(5, 2, 27112,String.valueOf(changeType.getId()));
					listener.processChange(changeType);
					SystemLog2.log(5, 2, 27113,String.valueOf(changeType.getId()));
				}
			});
		}
	}
	
	private void prepareInvokeState() {
		final InvokeState originalState = InvokeState.getCurrentState();
		final InvokeState workingState = originalState == null ? InvokeState.create() : originalState;
		workingState.setUser(UserManager.getUser("Administrator"));
		InvokeState.setCurrentState(workingState);
	}
	
}
