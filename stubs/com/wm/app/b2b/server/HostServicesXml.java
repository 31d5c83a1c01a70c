// Stand-in for the integration server's XML service pub.xml:documentToXMLString, which writes a document as
// XML: each key an element, a nested document nested elements, an array one element an item, a key starting
// with "@" an attribute of the enclosing element and the key "*body" its text.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

public final class HostServicesXml {
    private HostServicesXml() {
    }

    /** Registers pub.xml:documentToXMLString. */
    public static void register() {
        Service.register("pub.xml:documentToXMLString", HostServicesXml::documentToXMLString);
    }

    /**
     * In: "document", "addHeader" ("false" leaves out the XML declaration). Out: "xmldata". The document's
     * top-level keys are the root elements.
     */
    private static IData documentToXMLString(IData pipeline) throws ServiceException {
        Object document = ValuesEmulator.get(pipeline, "document");
        if (!(document instanceof IData)) {
            throw new ServiceException("document is required");
        }
        StringBuilder xml = new StringBuilder();
        if (!"false".equalsIgnoreCase(ValuesEmulator.getString(pipeline, "addHeader"))) {
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        }
        content(xml, (IData) document);
        IData out = IDataFactory.create();
        ValuesEmulator.put(out, "xmldata", xml.toString());
        return out;
    }

    /** Writes the elements and the body of a document; its attributes are written by the caller. */
    private static void content(StringBuilder xml, IData document) {
        IDataCursor c = document.getCursor();
        while (c.next()) {
            String key = c.getKey();
            Object value = c.getValue();
            if (key.equals("*body")) {
                escape(xml, String.valueOf(value));
            } else if (!key.startsWith("@")) {
                if (value instanceof Object[]) {
                    for (Object item : (Object[]) value) {
                        element(xml, key, item);
                    }
                } else {
                    element(xml, key, value);
                }
            }
        }
        c.destroy();
    }

    private static void element(StringBuilder xml, String name, Object value) {
        xml.append('<').append(name);
        if (value instanceof IData) {
            IDataCursor c = ((IData) value).getCursor();
            while (c.next()) {
                if (c.getKey().startsWith("@") && c.getValue() != null) {
                    xml.append(' ').append(c.getKey().substring(1)).append("=\"");
                    escape(xml, String.valueOf(c.getValue()));
                    xml.append('"');
                }
            }
            c.destroy();
            xml.append('>');
            content(xml, (IData) value);
        } else {
            xml.append('>');
            if (value != null) {
                escape(xml, String.valueOf(value));
            }
        }
        xml.append("</").append(name).append('>');
    }

    private static void escape(StringBuilder xml, String text) {
        for (char ch : text.toCharArray()) {
            switch (ch) {
                case '<': xml.append("&lt;"); break;
                case '>': xml.append("&gt;"); break;
                case '&': xml.append("&amp;"); break;
                case '"': xml.append("&quot;"); break;
                default: xml.append(ch);
            }
        }
    }
}
