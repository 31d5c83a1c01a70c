// Stand-in for the integration server's OutboundPasswordManager: passwords for outbound connections, stored under handles.
package com.wm.app.b2b.server;

import com.wm.passman.PasswordManagerException;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * The handles and their passwords are kept, unencrypted, in the properties file
 * outboundPasswords.properties of the config folder: the one given to
 * OutboundPasswordAdministrator.initWithAbsolutePathnames, else &lt;server home&gt;/config.
 */
public class OutboundPasswordManager {
    static final String FILE_NAME = "outboundPasswords.properties";

    private static File configDir;

    /** Stores the password under the handle, replacing any. False for a null handle or password. */
    public static synchronized boolean storePassword(String handle, WmSecureString password)
            throws PasswordManagerException {
        if (handle == null || password == null) {
            return false;
        }
        Properties p = load();
        p.setProperty(handle, password.toString());
        save(p);
        return true;
    }

    /** The password stored under the handle, or null. */
    public static synchronized WmSecureString retrievePassword(String handle) throws PasswordManagerException {
        if (handle == null) {
            return null;
        }
        String pw = load().getProperty(handle);
        return pw == null ? null : new WmSecureString(pw);
    }

    /** False when nothing was stored under the handle. */
    public static synchronized boolean removePassword(String handle) throws PasswordManagerException {
        if (handle == null) {
            return false;
        }
        Properties p = load();
        if (p.remove(handle) == null) {
            return false;
        }
        save(p);
        return true;
    }

    static synchronized void setConfigDir(File dir) throws PasswordManagerException {
        configDir = dir;
        load();
    }

    private static File file() {
        File dir = configDir != null ? configDir : new File(Server.getHomeDir(), "config");
        return new File(dir, FILE_NAME);
    }

    private static Properties load() throws PasswordManagerException {
        Properties p = new Properties();
        File f = file();
        if (f.exists()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException e) {
                throw new PasswordManagerException("Cannot read the password store " + f + ": " + e);
            }
        }
        return p;
    }

    /** Writes a temporary file beside the store, then moves it over the store. */
    private static void save(Properties p) throws PasswordManagerException {
        File f = file();
        File tmp = new File(f.getPath() + ".tmp");
        try {
            f.getAbsoluteFile().getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(tmp)) {
                p.store(out, "Outbound password handles");
            }
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new PasswordManagerException("Cannot write the password store " + f + ": " + e);
        }
    }
}
