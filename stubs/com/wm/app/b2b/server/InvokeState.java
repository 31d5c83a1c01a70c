// Stand-in for the integration server's InvokeState: the per-thread state of an invocation (session, user, pipeline).
package com.wm.app.b2b.server;

import com.wm.util.Values;

public class InvokeState {
    private static final ThreadLocal<InvokeState> current = new ThreadLocal<>();

    private final Session session;
    /** Pipeline of the service running on this state; set by Service while it runs. */
    Values input;

    private InvokeState(Session session) {
        this.session = session;
    }

    /** A new state with a new session and no user. */
    public static InvokeState create() {
        return new InvokeState(new Session());
    }

    public static InvokeState getCurrentState() {
        return current.get();
    }

    /** Makes the state current on this thread; null clears it. */
    public static void setCurrentState(InvokeState state) {
        if (state == null) {
            current.remove();
        } else {
            current.set(state);
        }
    }

    public static User getCurrentUser() {
        InvokeState s = current.get();
        return s == null ? null : s.session.getUser();
    }

    /** Sets the user of the current state, making a state for this thread when there is none. */
    public static void setCurrentUser(User user) {
        InvokeState s = current.get();
        if (s == null) {
            s = create();
            current.set(s);
        }
        s.setUser(user);
    }

    public static Session getCurrentSession() {
        InvokeState s = current.get();
        return s == null ? null : s.session;
    }

    /** The user belongs to the session: setting it here sets the session's user. */
    public void setUser(User user) {
        session.setUser(user);
    }

    public Session getSession() {
        return session;
    }

    /** The pipeline of the running service; outside a service, an empty one kept on the state. */
    public Values getInput() {
        if (input == null) {
            input = new Values();
        }
        return input;
    }

    /** Runs target on this thread under a new state whose user is the given one, then clears it. */
    static void runAs(User user, Runnable target) {
        InvokeState previous = current.get();
        InvokeState s = create();
        s.setUser(user);
        current.set(s);
        try {
            target.run();
        } finally {
            setCurrentState(previous);
        }
    }
}
