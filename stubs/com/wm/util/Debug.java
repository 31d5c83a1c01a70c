// Stand-in for the integration server's Debug: the debug log, written to a file or to stderr.
package com.wm.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Debug {
    /** Lines of a level above this are dropped; JournalLogger.getLevel() answers it too. */
    static volatile int level = 4;
    private static PrintStream out;

    public static void setLevel(int l) {
        level = l;
    }

    /** Appends to the file from now on; a relative name is taken from the working directory. */
    public static synchronized void setLogFile(String name) {
        File f = new File(name).getAbsoluteFile();
        f.getParentFile().mkdirs();
        try {
            out = new PrintStream(new FileOutputStream(f, true), true, StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.err.println("Debug: cannot write " + f + " (" + e + "); logging to stderr");
        }
    }

    public static synchronized void log(int l, Throwable t, String message) {
        if (l > level) {
            return;
        }
        PrintStream s = out != null ? out : System.err;
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        s.println(time + " [" + l + "] " + (message != null ? message : String.valueOf(t)));
        if (t != null) {
            t.printStackTrace(s);
        }
    }
}
