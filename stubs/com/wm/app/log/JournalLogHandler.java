// Stand-in for the integration server's JournalLogHandler: writes the server log, <home>/logs/server.log, for the registered products.
package com.wm.app.log;

import com.wm.app.b2b.server.Server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class JournalLogHandler {
    /** Product id to the facility codes whose entries are written. */
    private final Hashtable<String, int[]> filterProductIds = new Hashtable<>();
    private File file;
    private PrintWriter out;

    public JournalLogHandler() {
    }

    public Hashtable<String, int[]> getFilterProductIds() {
        return filterProductIds;
    }

    public void addFilterProductId(String product, int[] facilities) {
        filterProductIds.put(product, facilities);
    }

    /** True when the product is registered with that facility. */
    boolean isEnabled(String product, int facility) {
        int[] facs = product == null ? null : filterProductIds.get(product);
        if (facs == null) {
            return false;
        }
        for (int f : facs) {
            if (f == facility) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends one timestamped entry to the log of the current server home. When the file can't be
     * opened the entry goes to standard error.
     */
    public synchronized void write(String text) {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + text;
        File f = new File(new File(Server.getHomeDir(), "logs"), "server.log");
        if (out == null || !f.equals(file)) {
            if (out != null) {
                out.close();
                out = null;
            }
            try {
                f.getParentFile().mkdirs();
                out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f, true), StandardCharsets.UTF_8), true);
                file = f;
            } catch (IOException e) {
                System.err.println(line);
                return;
            }
        }
        out.println(line);
    }
}
