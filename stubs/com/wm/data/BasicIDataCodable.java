// Stand-in for the integration server's BasicIDataCodable: a codable value that is only its IData.
package com.wm.data;

import com.wm.util.coder.IDataCodable;

/** The coders decode a codable value whose class is missing or can't be built as one of these. */
public class BasicIDataCodable implements IDataCodable {
    private IData data;

    public IData getIData() {
        return data;
    }

    public void setIData(IData data) {
        this.data = data;
    }
}
