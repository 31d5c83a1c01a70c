// Stand-in for the integration server's JournalLog: the server log's handler and its producers.
package com.wm.app.b2b.server;

import com.wm.app.log.JournalLogHandler;
import com.wm.app.log.JournalLogProducer;

public class JournalLog {
    private static final JournalLogHandler handler = new JournalLogHandler();

    public static JournalLogHandler getHandler() {
        return handler;
    }

    public static JournalLogProducer newProducer() {
        return new JournalLogProducer(handler);
    }
}
