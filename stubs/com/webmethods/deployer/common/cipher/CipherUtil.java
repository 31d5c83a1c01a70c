// Stand-in for the deployer's CipherUtil: reads the secrets that a deployment description carries.
package com.webmethods.deployer.common.cipher;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class CipherUtil {
    /** The stand-in deployer's cipher text is the Base64 of the UTF-8 text; null stays null. */
    public static String decrypt(String cipherText) {
        return cipherText == null ? null : new String(Base64.getMimeDecoder().decode(cipherText), StandardCharsets.UTF_8);
    }
}
