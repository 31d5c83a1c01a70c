// Stand-in for the integration server's IDataCodable: an object that the coders write as an IData.
package com.wm.util.coder;

import com.wm.data.IData;

/**
 * The coders record an IDataCodable value with its class name and getIData(), and rebuild it with
 * the class's no-argument constructor followed by setIData.
 */
public interface IDataCodable {
    IData getIData();

    void setIData(IData data);
}
