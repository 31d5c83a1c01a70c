// Stand-in for the integration server's coders: one value in the coded form that IDataXMLCoder and IDataBinCoder write.
package com.wm.util.coder;

import com.wm.data.BasicIDataCodable;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.function.Supplier;

/**
 * A coded value. Its kind says how it was coded:
 * <ul>
 * <li>null: null, or a value of no other kind;</li>
 * <li>value: a String, Boolean, boxed number, BigDecimal or BigInteger (text = toString()), or a java.util.Date or
 * subclass (text = its milliseconds); type = the class;</li>
 * <li>bytes: a byte[];</li>
 * <li>object: another Serializable value, as its serialized bytes;</li>
 * <li>array: an array of objects; type = the component class; items;</li>
 * <li>list: a Collection; type = its class; items;</li>
 * <li>map: a Map (a Hashtable, say) with String keys; type = its class; keys and items;</li>
 * <li>record: an IData; type = its class; keys and items;</li>
 * <li>codable: an IDataCodable; type = its class; items[0] = the record of getIData().</li>
 * </ul>
 * Decoding rebuilds records, lists, maps and codables through the class's no-argument constructor; a class that is
 * missing or can't be built gives Values, Vector, LinkedHashMap or BasicIDataCodable, and an array of a missing class Object[].
 */
final class Node implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Set<Class<?>> SCALARS = Set.of(String.class, Boolean.class, Integer.class, Long.class,
            Short.class, Byte.class, Double.class, Float.class, BigDecimal.class, BigInteger.class);

    final String kind;
    String type;
    String text;
    byte[] bytes;
    String[] keys;
    Node[] items;

    Node(String kind) {
        this.kind = kind;
    }

    static Node of(Object v) {
        Node n;
        if (v == null) {
            return new Node("null");
        } else if (SCALARS.contains(v.getClass()) || v instanceof Date) {
            n = new Node("value");
            n.text = v instanceof Date ? Long.toString(((Date) v).getTime()) : v.toString();
        } else if (v instanceof byte[]) {
            n = new Node("bytes");
            n.bytes = (byte[]) v;
            return n;
        } else if (v instanceof IDataCodable) {
            n = new Node("codable");
            n.items = new Node[] {of(((IDataCodable) v).getIData())};
        } else if (v instanceof IData) {
            n = new Node("record");
            Vector<String> keys = new Vector<>();
            Vector<Node> items = new Vector<>();
            IDataCursor c = ((IData) v).getCursor();
            while (c.next()) {
                keys.add(c.getKey());
                items.add(of(c.getValue()));
            }
            c.destroy();
            n.keys = keys.toArray(new String[0]);
            n.items = items.toArray(new Node[0]);
        } else if (v instanceof Object[]) {
            n = new Node("array");
            n.type = v.getClass().getComponentType().getName();
            n.items = all(Arrays.asList((Object[]) v));
            return n;
        } else if (v instanceof Collection) {
            n = new Node("list");
            n.items = all((Collection<?>) v);
        } else if (v instanceof Map && ((Map<?, ?>) v).keySet().stream().allMatch(k -> k instanceof String)) {
            n = new Node("map");
            Map<?, ?> m = (Map<?, ?>) v;
            n.keys = m.keySet().toArray(new String[0]);
            n.items = new Node[n.keys.length];
            for (int i = 0; i < n.keys.length; i++) {
                n.items[i] = of(m.get(n.keys[i]));
            }
        } else if (v instanceof Serializable) {
            n = new Node("object");
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (ObjectOutputStream o = new ObjectOutputStream(b)) {
                o.writeObject(v);
            } catch (IOException e) {
                return new Node("null");
            }
            n.bytes = b.toByteArray();
            return n;
        } else {
            return new Node("null");
        }
        n.type = v.getClass().getName();
        return n;
    }

    private static Node[] all(Collection<?> c) {
        Node[] items = new Node[c.size()];
        int i = 0;
        for (Object o : c) {
            items[i++] = of(o);
        }
        return items;
    }

    Object toValue(ClassLoader cl) throws IOException {
        try {
            switch (kind) {
                case "null":
                    return null;
                case "bytes":
                    return bytes;
                case "value":
                    return scalar(type == null ? String.class : Class.forName(type, false, loader(cl)));
                case "array":
                    Class<?> c;
                    try {
                        c = Class.forName(type == null ? "java.lang.Object" : type, false, loader(cl));
                    } catch (ClassNotFoundException e) {
                        c = Object.class;
                    }
                    Object a = Array.newInstance(c, items.length);
                    for (int i = 0; i < items.length; i++) {
                        Array.set(a, i, items[i].toValue(cl));
                    }
                    return a;
                case "list":
                    @SuppressWarnings("unchecked")
                    Collection<Object> l = create(cl, Collection.class, Vector::new);
                    for (Node i : items) {
                        l.add(i.toValue(cl));
                    }
                    return l;
                case "record":
                    IData d = create(cl, IData.class, Values::new);
                    IDataCursor cur = d.getCursor();
                    // An empty document takes the pairs in order, duplicates too; one that its constructor
                    // filled (a fixed set of keys) has them set by key.
                    boolean fresh = !cur.first();
                    for (int i = 0; i < items.length; i++) {
                        if (fresh) {
                            cur.insertAfter(keys[i], items[i].toValue(cl));
                        } else {
                            IDataUtil.put(cur, keys[i], items[i].toValue(cl));
                        }
                    }
                    cur.destroy();
                    return d;
                case "map":
                    @SuppressWarnings("unchecked")
                    Map<Object, Object> m = create(cl, Map.class, LinkedHashMap::new);
                    for (int i = 0; i < items.length; i++) {
                        m.put(keys[i], items[i].toValue(cl));
                    }
                    return m;
                case "codable":
                    IDataCodable o = create(cl, IDataCodable.class, BasicIDataCodable::new);
                    o.setIData((IData) items[0].toValue(cl));
                    return o;
                case "object":
                    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
                        protected Class<?> resolveClass(ObjectStreamClass desc) throws ClassNotFoundException {
                            return Class.forName(desc.getName(), false, loader(cl));
                        }
                    }) {
                        return in.readObject();
                    }
                default:
                    throw new IOException("unknown coded kind: " + kind);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IOException("cannot decode a " + kind + " of type " + type + ": " + e, e);
        }
    }

    private Object scalar(Class<?> c) throws ReflectiveOperationException, IOException {
        if (c == String.class) {
            return text;
        } else if (Date.class.isAssignableFrom(c)) {
            return c.getConstructor(long.class).newInstance(Long.parseLong(text.trim()));
        } else if (!SCALARS.contains(c)) {
            throw new IOException("not a coded value type: " + type);
        }
        try {
            return c.getMethod("valueOf", String.class).invoke(null, text.trim());
        } catch (NoSuchMethodException e) {
            return c.getConstructor(String.class).newInstance(text.trim());
        }
    }

    private <T> T create(ClassLoader cl, Class<T> base, Supplier<T> fallback) {
        if (type != null) {
            try {
                Class<?> c = Class.forName(type, false, loader(cl));
                if (base.isAssignableFrom(c)) {
                    return base.cast(c.getDeclaredConstructor().newInstance());
                }
            } catch (ReflectiveOperationException | LinkageError e) {
                // a missing class or one without a usable no-argument constructor
            }
        }
        return fallback.get();
    }

    private static ClassLoader loader(ClassLoader cl) {
        return cl != null ? cl : Node.class.getClassLoader();
    }
}
