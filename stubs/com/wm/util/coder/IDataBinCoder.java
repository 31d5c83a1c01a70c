// Stand-in for the integration server's IDataBinCoder: writes an IData as bytes of our own format, and reads them back.
package com.wm.util.coder;

import com.wm.data.IData;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The format is the ASCII magic "IDataBin1" followed by the Java serialization of the document's coded form
 * ({@link Node}: the same values and classes that IDataXMLCoder writes).
 */
public class IDataBinCoder extends IDataCoder {
    private static final byte[] MAGIC = "IDataBin1".getBytes(StandardCharsets.US_ASCII);

    private final ClassLoader loader;

    public IDataBinCoder() {
        this(null);
    }

    /** The class loader rebuilds the coded classes. */
    public IDataBinCoder(ClassLoader loader) {
        this.loader = loader;
    }

    public void encode(OutputStream out, IData data) throws IOException {
        out.write(MAGIC);
        ObjectOutputStream o = new ObjectOutputStream(out);
        o.writeObject(Node.of(data));
        o.flush();
    }

    public IData decode(InputStream in) throws IOException {
        if (!Arrays.equals(in.readNBytes(MAGIC.length), MAGIC)) {
            throw new IOException("not an IDataBinCoder stream");
        }
        try {
            return (IData) ((Node) new ObjectInputStream(in).readObject()).toValue(loader);
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException("bad IDataBinCoder stream: " + e, e);
        }
    }
}
