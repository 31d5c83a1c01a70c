// Stand-in for the integration server's Base64 (com.wm.util): text to Base64 and back in a named charset.
package com.wm.util;

import java.nio.charset.Charset;

public class Base64 {
    public static String encodeUTF8(String s) {
        return encode(s, "UTF-8");
    }

    public static String decodeUTF8(String s) {
        return decode(s, "UTF-8");
    }

    /** The Base64 of the text's bytes in the charset; null stays null. */
    public static String encode(String s, String charset) {
        return s == null ? null : java.util.Base64.getEncoder().encodeToString(s.getBytes(Charset.forName(charset)));
    }

    /** The text whose bytes in the charset the Base64 holds (line breaks allowed); null stays null. */
    public static String decode(String s, String charset) {
        return s == null ? null : new String(java.util.Base64.getMimeDecoder().decode(s), Charset.forName(charset));
    }
}
