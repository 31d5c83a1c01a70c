// Stand-in for the common library's StringUtils: string checks.
package com.webmethods.sc;

public class StringUtils {
    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
