// Stand-in for the integration server's ThreadManager: the server's pool of worker threads.
package com.wm.app.b2b.server;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadManager {
    private static final AtomicInteger count = new AtomicInteger();

    /** Grows as needed and reuses idle threads; daemon threads, so the pool never holds the JVM up. */
    private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ServerThreadPool-" + count.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    /** Runs the target on a pool thread, as the current user of the calling thread. */
    public static void runTarget(Runnable target) {
        final User user = InvokeState.getCurrentUser();
        pool.execute(() -> InvokeState.runAs(user, target));
    }
}
