// Stand-in for the integration server's JournalLogProducer: formats a product's numbered messages into the server log.
package com.wm.app.log;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public class JournalLogProducer {
    private final JournalLogHandler handler;

    public JournalLogProducer(JournalLogHandler handler) {
        this.handler = handler;
    }

    /**
     * Writes entry (product, facility, minor) when the handler has the product's facility. The text
     * is the bundle's message for the minor number, formatted with the arguments; without one, the
     * default text, else the arguments. The last flag is not used by the stand-in.
     */
    public void logEntry(String bundleName, String product, int facility, int minor, int severity,
                         String defaultText, String[] args, boolean flag) {
        if (!handler.isEnabled(product, facility)) {
            return;
        }
        DecimalFormat four = new DecimalFormat("0000");
        handler.write("[" + product + "." + four.format(facility) + "." + four.format(minor) + "] ("
                + severity + ") " + text(bundleName, minor, defaultText, args));
    }

    private static String text(String bundleName, int minor, String defaultText, String[] args) {
        String pattern = null;
        if (bundleName != null) {
            try {
                pattern = ResourceBundle.getBundle(bundleName).getString(String.valueOf(minor));
            } catch (RuntimeException e) {
                pattern = null;
            }
        }
        if (pattern != null) {
            try {
                return MessageFormat.format(pattern, (Object[]) args);
            } catch (IllegalArgumentException e) {
                return pattern;
            }
        }
        if (defaultText != null) {
            return defaultText;
        }
        return args == null ? "" : String.join(" ", args);
    }
}
