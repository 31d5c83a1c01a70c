/*
 * Builds and parses the prefixed handles under which delivery-service and profile-destination
 * passwords are kept, and generates random passwords. A handle is a fixed prefix followed by an
 * alias, so an alias given to a create method comes back out of the matching extract method. The
 * password calls reject null input and otherwise pass through to OutboundPasswordManager,
 * converting between String and WmSecureString.
 */
package com.wm.app.tn.util;

import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.util.security.WmSecureString;

import java.security.SecureRandom;
import java.util.Random;
import java.util.stream.IntStream;

public class PasswordHelper {
    public static final String STORED_PW_INDICATOR = "HANDLE";
    private static final String TN_HANDLE_PREFIX = "wm.tn.admin.";
    private static final String SVC_PW_HANDLE_PREFIX =
        TN_HANDLE_PREFIX + "deliverService.";
    private static final String DEST_PW_HANDLE_PREFIX =
        TN_HANDLE_PREFIX + "deliverDestination.";
    /**
     * Cached prefix lengths let the extract methods strip a prefix by position: the service prefix
     * is 27 characters and the destination prefix is 31.
     */
    private static final int SVC_PW_HANDLE_PREFIX_LEN =
        SVC_PW_HANDLE_PREFIX.length();
    private static final int DEST_PW_HANDLE_PREFIX_LEN =
        DEST_PW_HANDLE_PREFIX.length();

    public static String createDeliveryServiceHandle(String inAlias) {
        return SVC_PW_HANDLE_PREFIX + inAlias;
    }

    public static String extractDeliveryServiceAlias(String inHandle) {
        String returnAlias = null;
        int prefixLen = SVC_PW_HANDLE_PREFIX_LEN;
        // Only the length is checked, not that the handle starts with the service prefix;
        // "wm.tn.admin.deliverService.abc" yields "abc", while a handle of 27 characters or fewer
        // yields null.
        if (inHandle != null && inHandle.length() > prefixLen) {
            returnAlias = inHandle.substring(prefixLen);
        }
        return returnAlias;
    }

    public static String createProfileDestinationHandle(String inAlias) {
        return DEST_PW_HANDLE_PREFIX + inAlias;
    }

    public static String extractProfileDestinationAlias(String inHandle) {
        String returnDestId = null;
        int prefixLen = DEST_PW_HANDLE_PREFIX_LEN;
        if (inHandle != null && inHandle.length() > prefixLen) {
            returnDestId = inHandle.substring(prefixLen);
        }
        return returnDestId;
    }

    public static boolean storePassword(String inHandle, String inPw)
        throws PasswordManagerException {
        boolean returnBool = false;
        // A null handle or password skips the manager entirely and reports false.
        if (inHandle != null && inPw != null) {
            WmSecureString secPw = new WmSecureString(inPw);
            returnBool = OutboundPasswordManager.
                    storePassword(inHandle, secPw);
        }
        return returnBool;
    }

    public static String retrievePassword(String inHandle)
        throws PasswordManagerException {
        String returnPw = null;
        WmSecureString secPw = null;
        if (inHandle != null) {
            secPw = OutboundPasswordManager.retrievePassword(inHandle);
        }
        // Null when the handle is null or the manager has nothing stored for it.
        if (secPw != null) {
            returnPw = secPw.toString();
        }
        return returnPw;
    }

    public static boolean removePassword(String inHandle)
        throws PasswordManagerException {
        boolean returnBool = false;
        if (inHandle != null) {
            returnBool = OutboundPasswordManager.removePassword(inHandle);
        }
        return returnBool;
    }

    public static String makePassword() {
        // Length comes from the watt.server.password.minLength system property, defaulting to 8
        // when it is unset or not an integer.
        int length = Integer.getInteger
        					("watt.server.password.minLength", 8);
        
        // Character set: upper and lower case letters, digits and a few specials
        String LOWERS = IntStream.rangeClosed(97,122).mapToObj(n -> (char)n).collect(
        	StringBuilder::new,
        	StringBuilder::append,
        	StringBuilder::append
        ).toString();
        String DIGITS = IntStream.rangeClosed(0,9).mapToObj(Integer::toString).collect(
        	StringBuilder::new,
        	StringBuilder::append,
        	StringBuilder::append
        ).toString();
        String UPPERS = LOWERS.toUpperCase();
        String SPECIALS = "!$*-.=?@_";
        String passwordCharset = UPPERS+LOWERS+DIGITS+SPECIALS;
        
        // Each character is drawn uniformly with SecureRandom from the 71-character set: 26 upper,
        // 26 lower, 10 digits and 9 specials.
        Random r = new SecureRandom();

        return IntStream.rangeClosed(0, length).map(n -> r.nextInt(passwordCharset.length()))
                        .mapToObj(passwordCharset::charAt).collect(
        			StringBuilder::new,
        			StringBuilder::append,
        			StringBuilder::append
        			).toString();
    }
}
