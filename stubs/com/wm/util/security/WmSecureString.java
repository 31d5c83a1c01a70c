// Stand-in for the integration server's WmSecureString: a secret kept as characters.
package com.wm.util.security;

public class WmSecureString {
    private final char[] chars;

    public WmSecureString(String s) {
        chars = s.toCharArray();
    }

    public String toString() {
        return new String(chars);
    }
}
