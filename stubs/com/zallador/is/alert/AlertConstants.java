// Stand-in for the integration server's AlertConstants: the alert severities.
package com.zallador.is.alert;

public final class AlertConstants {
    private AlertConstants() {
    }

    /** A lower id is more severe. */
    public enum Severity {
        Error(1), Warning(2), Information(3);

        private final int id;

        Severity(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }
}
