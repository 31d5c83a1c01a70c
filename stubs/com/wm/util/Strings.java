// Stand-in for the integration server's Strings (com.wm.util): string helpers.
package com.wm.util;

import java.nio.charset.StandardCharsets;

public class Strings {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static String getStringUTF8(byte[] b) {
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }
}
