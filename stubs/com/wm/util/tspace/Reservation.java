// Stand-in for the integration server's tspace Reservation: one piece of temporary file space.
package com.wm.util.tspace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class Reservation implements Serializable {
    private static final long serialVersionUID = 1L;

    private final File file;

    Reservation(File file) {
        this.file = file;
    }

    /** Writes the content from the start. */
    public OutputStream getOutputStream() throws IOException {
        return new FileOutputStream(file);
    }

    /** Reads the content; FileNotFoundException once the space is gone. */
    public InputStream getInputStream() throws FileNotFoundException {
        return new FileInputStream(file);
    }

    /** The bytes written. */
    public long getUsed() {
        return file.length();
    }

    /** The id that ReservationAgent.getReservation(String) finds this space by. */
    public String getSoftReference() {
        return file.getName();
    }
}
