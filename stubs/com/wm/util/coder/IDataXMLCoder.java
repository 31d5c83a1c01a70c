// Stand-in for the integration server's IDataXMLCoder: writes an IData as an XML element tree of our own, and reads it back.
package com.wm.util.coder;

import com.wm.data.IData;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Verifier;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.LineSeparator;
import org.jdom2.output.XMLOutputter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

/**
 * The document is {@code <IDataXMLCoder version="1.0">} holding one {@code <record>}. Each value is an element
 * named by its kind (null, value, bytes, object, array, list, map, record, codable: see {@link Node}) with the attributes
 * name (its key inside a record) and type (its class; when left out: java.lang.String for value, com.wm.util.Values
 * for record, java.util.Vector for list, java.lang.Object for the component class of array). A value holds its
 * text (a date: its milliseconds), bytes and object hold Base64, and so does a value marked encoding="base64"
 * (text that XML can't carry as it is). Example:
 * {@code <record><value name="a">x</value><array name="b" type="com.wm.data.IData"><record/></array></record>}
 */
public class IDataXMLCoder extends IDataCoder {
    private static volatile ClassLoader loader;

    /** The class loader that rebuilds the coded classes of every XML coder. */
    public static void setClassLoader(ClassLoader cl) {
        loader = cl;
    }

    public void encode(OutputStream out, IData data) throws IOException {
        Element root = new Element("IDataXMLCoder").setAttribute("version", "1.0");
        root.addContent(toElement(Node.of(data), null));
        Format f = Format.getPrettyFormat().setTextMode(Format.TextMode.TRIM_FULL_WHITE)
                .setLineSeparator(LineSeparator.UNIX);
        new XMLOutputter(f).output(new Document(root), out);
        out.flush();
    }

    public IData decode(InputStream in) throws IOException {
        Element root;
        try {
            SAXBuilder builder = new SAXBuilder();
            builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            root = builder.build(in).getRootElement();
        } catch (JDOMException e) {
            throw new IOException("not an IDataXMLCoder document: " + e.getMessage(), e);
        }
        Element top = root;
        if (root.getName().equals("IDataXMLCoder") && root.getChildren().size() == 1) {
            top = root.getChildren().get(0);
        } else if (!root.getName().equals("record")) {
            throw new IOException("not an IDataXMLCoder document: root <" + root.getName() + ">");
        }
        Object data = fromElement(top).toValue(loader);
        if (data != null && !(data instanceof IData)) {
            throw new IOException("the IDataXMLCoder document holds no IData");
        }
        return (IData) data;
    }

    private static Element toElement(Node n, String key) {
        Element e = new Element(n.kind);
        if (key != null) {
            e.setAttribute("name", key);
        }
        if (n.type != null && !(n.kind.equals("value") && n.type.equals("java.lang.String"))) {
            e.setAttribute("type", n.type);
        }
        if (n.bytes != null) {
            e.setText(Base64.getEncoder().encodeToString(n.bytes));
        } else if (n.text != null) {
            // Text that is all white space would be dropped by the pretty printer.
            if (Verifier.checkCharacterData(n.text) == null && (n.text.isEmpty() || !n.text.isBlank())) {
                e.setText(n.text);
            } else {
                e.setAttribute("encoding", "base64");
                e.setText(Base64.getEncoder().encodeToString(n.text.getBytes(StandardCharsets.UTF_8)));
            }
        }
        for (int i = 0; n.items != null && i < n.items.length; i++) {
            e.addContent(toElement(n.items[i], n.keys == null ? null : n.keys[i]));
        }
        return e;
    }

    private static Node fromElement(Element e) {
        Node n = new Node(e.getName());
        n.type = e.getAttributeValue("type");
        if (n.kind.equals("bytes") || n.kind.equals("object")) {
            n.bytes = Base64.getMimeDecoder().decode(e.getText());
        } else if (n.kind.equals("value")) {
            n.text = "base64".equals(e.getAttributeValue("encoding"))
                    ? new String(Base64.getMimeDecoder().decode(e.getText()), StandardCharsets.UTF_8) : e.getText();
        } else {
            List<Element> children = e.getChildren();
            n.keys = new String[children.size()];
            n.items = new Node[children.size()];
            for (int i = 0; i < n.items.length; i++) {
                n.keys[i] = children.get(i).getAttributeValue("name");
                n.items[i] = fromElement(children.get(i));
            }
        }
        return n;
    }
}
