// Stand-in for the integration server's IDataCoder: the base of the coders that write and read an IData.
package com.wm.util.coder;

import com.wm.data.IData;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class IDataCoder {
    public abstract void encode(OutputStream out, IData data) throws IOException;

    /** Reads one document; a stream that is not in this coder's format throws IOException. */
    public abstract IData decode(InputStream in) throws IOException;

    public byte[] encodeToBytes(IData data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encode(out, data);
        return out.toByteArray();
    }

    public IData decodeFromBytes(byte[] bytes) throws IOException {
        return decode(new ByteArrayInputStream(bytes));
    }

    public IData readFromFile(File file) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            return decode(in);
        }
    }
}
