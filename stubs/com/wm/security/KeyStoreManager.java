// Stand-in for the integration server's keystore manager: the keystores the server knows under alias names.
package com.wm.security;

import com.wm.app.b2b.server.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Properties;

/**
 * The aliases are read from keystores.properties in &lt;server home&gt;/config, each time: for an alias A,
 * A.file is the keystore file (relative to the server home unless absolute), A.type its type (PKCS12 when
 * unset) and A.password its password; A.K.password is the password of the key K, the store password when
 * unset.
 */
public class KeyStoreManager {
    static final String FILE_NAME = "keystores.properties";

    /** The loaded keystore of the alias. */
    public static KeyStore getKeyStore(String alias) throws KeyStoreException {
        Properties p = load();
        String file = p.getProperty(alias + ".file");
        if (file == null) {
            throw new KeyStoreException("No keystore alias " + alias);
        }
        File f = new File(file);
        if (!f.isAbsolute()) {
            f = new File(Server.getHomeDir(), file);
        }
        KeyStore ks = KeyStore.getInstance(p.getProperty(alias + ".type", "PKCS12"));
        try (InputStream in = new FileInputStream(f)) {
            ks.load(in, p.getProperty(alias + ".password", "").toCharArray());
        } catch (IOException | GeneralSecurityException e) {
            throw new KeyStoreException("Cannot load keystore " + alias + ": " + e, e);
        }
        return ks;
    }

    /** The password of the key entry keyAlias of the keystore alias. */
    public static char[] getKeyPassword(String alias, String keyAlias) throws KeyStoreException {
        Properties p = load();
        String pw = p.getProperty(alias + "." + keyAlias + ".password", p.getProperty(alias + ".password", ""));
        return pw.toCharArray();
    }

    private static Properties load() throws KeyStoreException {
        Properties p = new Properties();
        File f = new File(new File(Server.getHomeDir(), "config"), FILE_NAME);
        if (f.exists()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException e) {
                throw new KeyStoreException("Cannot read " + f + ": " + e, e);
            }
        }
        return p;
    }
}
