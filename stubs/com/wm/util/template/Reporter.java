// Stand-in for the integration server's template Reporter: fills a text template from a pipeline.
package com.wm.util.template;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.util.Values;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A template is text with %name% or %value name% tokens, where name may be a path a/b/c into nested documents.
 * A token becomes the value's text (nothing when there is no value) and %% one %; other text stays as it is.
 */
public class Reporter {
    private static final Pattern TOKEN = Pattern.compile("%%|%(?:value\\s+)?([^%\\s]+)%");

    private final String template;
    private final Charset charset;

    /** The charset of the rendered bytes, e.g. "UTF8". */
    public Reporter(String template, String encoding) {
        this.template = template;
        this.charset = Charset.forName(encoding);
    }

    public byte[] report(Values in) {
        return reportIData(in);
    }

    public byte[] reportIData(IData in) {
        Matcher m = TOKEN.matcher(template);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) == null ? "%" : text(in, m.group(1))));
        }
        m.appendTail(sb);
        return sb.toString().getBytes(charset);
    }

    private static String text(IData in, String path) {
        Object v = in;
        for (String key : path.split("/")) {
            v = v instanceof IData ? ValuesEmulator.get((IData) v, key) : null;
        }
        return v == null ? "" : v instanceof Object[] ? Arrays.deepToString((Object[]) v) : v.toString();
    }
}
