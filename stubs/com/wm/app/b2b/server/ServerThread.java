// Stand-in for the integration server's ServerThread: a thread that runs its target under an invoke state of its own.
package com.wm.app.b2b.server;

public class ServerThread extends Thread {
    /** The user of the creating thread; the new thread runs as this user. */
    private final User user;

    public ServerThread(Runnable target) {
        super(target);
        this.user = InvokeState.getCurrentUser();
    }

    public void run() {
        InvokeState.runAs(user, () -> super.run());
    }
}
