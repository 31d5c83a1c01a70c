// Stand-in for the integration server's Strings (com.wm.util.text): string helpers.
package com.wm.util.text;

public class Strings {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
