// Stand-in for the integration server's IDataJSONCoder: writes an IData as JSON, and reads JSON into an IData.
package com.wm.util.coder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writing: an IData (and an IDataCodable's getIData()) becomes an object, arrays and collections arrays, a byte[]
 * Base64 text, a date its milliseconds or, after setDateEncoding("ISO8601"), ISO 8601 text in UTC; strings,
 * numbers and booleans stay as they are. Any other value throws InvalidDatatypeException.
 * Reading: objects become Values, arrays typed arrays (String[], IData[], String[][]... when the elements share a
 * type, else Object[]), numbers Integer, Long, BigInteger or Double.
 */
public class IDataJSONCoder extends IDataCoder {
    public enum JSON_ENCODING {
        UTF8(StandardCharsets.UTF_8);

        final Charset charset;

        JSON_ENCODING(Charset charset) {
            this.charset = charset;
        }
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JSON_ENCODING encoding = JSON_ENCODING.UTF8;
    private boolean prettyPrint;
    private String dateEncoding;

    public void setEncoding(JSON_ENCODING encoding) {
        this.encoding = encoding;
    }

    public void setPrettyPrint(boolean prettyPrint) {
        this.prettyPrint = prettyPrint;
    }

    /** "ISO8601" writes dates as ISO 8601 text; otherwise they are written as milliseconds. */
    public void setDateEncoding(String dateEncoding) {
        this.dateEncoding = dateEncoding;
    }

    public void encode(OutputStream out, IData data) throws IOException {
        Object tree = toJson(data);
        String text = prettyPrint ? MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(tree)
                : MAPPER.writeValueAsString(tree);
        out.write(text.getBytes(encoding.charset));
        out.flush();
    }

    public IData decode(InputStream in) throws IOException {
        JsonNode n = MAPPER.readTree(new InputStreamReader(in, encoding.charset));
        if (n == null || !n.isObject()) {
            throw new IOException("the JSON text is not an object");
        }
        return (IData) fromJson(n);
    }

    private Object toJson(Object v) throws InvalidDatatypeException {
        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean) {
            return v;
        } else if (v instanceof IDataCodable) {
            return toJson(((IDataCodable) v).getIData());
        } else if (v instanceof IData) {
            Map<String, Object> m = new LinkedHashMap<>();
            IDataCursor c = ((IData) v).getCursor();
            while (c.next()) {
                m.put(c.getKey(), toJson(c.getValue()));
            }
            c.destroy();
            return m;
        } else if (v instanceof byte[]) {
            return Base64.getEncoder().encodeToString((byte[]) v);
        } else if (v instanceof Date) {
            long t = ((Date) v).getTime();
            return "ISO8601".equalsIgnoreCase(dateEncoding) ? DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(t)) : t;
        } else if (v instanceof Object[] || v instanceof Collection) {
            List<Object> l = new ArrayList<>();
            for (Object o : v instanceof Object[] ? Arrays.asList((Object[]) v) : (Collection<?>) v) {
                l.add(toJson(o));
            }
            return l;
        }
        throw new InvalidDatatypeException("IDataJSONCoder cannot write a " + v.getClass().getName());
    }

    private static Object fromJson(JsonNode n) {
        if (n.isObject()) {
            Values v = new Values();
            for (Map.Entry<String, JsonNode> e : n.properties()) {
                v.put(e.getKey(), fromJson(e.getValue()));
            }
            return v;
        } else if (n.isArray()) {
            Object[] items = new Object[n.size()];
            Class<?> type = null;
            for (int i = 0; i < items.length; i++) {
                items[i] = fromJson(n.get(i));
                if (items[i] != null) {
                    Class<?> k = items[i] instanceof IData ? IData.class : items[i].getClass();
                    type = type == null || type == k ? k : Object.class;
                }
            }
            Object a = Array.newInstance(type == null ? Object.class : type, items.length);
            System.arraycopy(items, 0, a, 0, items.length);
            return a;
        } else if (n.isTextual()) {
            return n.textValue();
        } else if (n.isBoolean()) {
            return n.booleanValue();
        } else if (n.isNumber()) {
            return n.numberValue();
        }
        return null;
    }
}
