// Stand-in for the integration server's tspace ReservationAgent: hands out temporary file space for large content.
package com.wm.util.tspace;

import java.io.File;
import java.io.IOException;

/** Reservations are files in the directory "wmtspace" under java.io.tmpdir, deleted when the JVM exits. */
public class ReservationAgent {
    private static final ReservationAgent CURRENT = new ReservationAgent();

    private final File dir = new File(System.getProperty("java.io.tmpdir"), "wmtspace");

    public static ReservationAgent current() {
        return CURRENT;
    }

    /** A new empty reservation; the size is a hint only. */
    public Reservation createReservation(int size) throws IOException {
        dir.mkdirs();
        File f = File.createTempFile("res", ".tspace", dir);
        f.deleteOnExit();
        return new Reservation(f);
    }

    /** The reservation of this id (Reservation.getSoftReference()), or null when it is gone. */
    public Reservation getReservation(String id) {
        if (id == null || id.indexOf('/') >= 0 || id.indexOf(File.separatorChar) >= 0) {
            return null;
        }
        File f = new File(dir, id);
        return f.isFile() ? new Reservation(f) : null;
    }
}
