// Stand-in for the integration server's flow MapSet (com.wm.lang.flow): substitution of %path% variables from a pipeline.
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataCodable;

import java.util.ArrayList;
import java.util.List;

public class MapSet {
    /**
     * Splits the text into literal pieces and variables. A variable is "%path%", with a non-empty
     * path holding no white space, and stays in the result with its percent signs.
     */
    public static String[] parseVars(String text) {
        List<String> parts = new ArrayList<>();
        if (text == null) {
            return new String[0];
        }
        StringBuilder lit = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            char ch = text.charAt(i);
            int end = ch == '%' ? text.indexOf('%', i + 1) : -1;
            if (end > i + 1 && isPath(text.substring(i + 1, end))) {
                if (lit.length() > 0) {
                    parts.add(lit.toString());
                    lit.setLength(0);
                }
                parts.add(text.substring(i, end + 1));
                i = end + 1;
            } else {
                lit.append(ch);
                i++;
            }
        }
        if (lit.length() > 0) {
            parts.add(lit.toString());
        }
        return parts.toArray(new String[0]);
    }

    /** Literal pieces stay Strings; each variable becomes its path, a String[] of the names between "/". */
    public static Object[] processPath(String[] parts) {
        Object[] out = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            if (p.length() > 2 && p.charAt(0) == '%' && p.charAt(p.length() - 1) == '%'
                    && isPath(p.substring(1, p.length() - 1))) {
                out[i] = p.substring(1, p.length() - 1).split("/");
            } else {
                out[i] = p;
            }
        }
        return out;
    }

    /**
     * Joins the pieces, each path replaced by the pipeline's value there (through documents and
     * IDataCodable objects). A path that leads to no value gives the empty string.
     */
    public static String substituteVars(Object[] parts, IData pipeline) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            if (part instanceof String[]) {
                Object v = lookup((String[]) part, pipeline);
                if (v != null) {
                    sb.append(v);
                }
            } else if (part != null) {
                sb.append(part);
            }
        }
        return sb.toString();
    }

    private static Object lookup(String[] path, IData pipeline) {
        Object v = pipeline;
        for (String name : path) {
            if (v instanceof IDataCodable) {
                v = ((IDataCodable) v).getIData();
            }
            if (!(v instanceof IData)) {
                return null;
            }
            v = ValuesEmulator.get((IData) v, name);
        }
        return v;
    }

    private static boolean isPath(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return !s.isEmpty();
    }
}
