// Stand-in for the integration server's IDataMap: typed reads of a document's values.
package com.zallador.util;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.util.Arrays;

public class IDataMap {
    private final IData data;

    public IDataMap(IData data) {
        this.data = data;
    }

    /** The documents of the key as an IData[]: a single IData as an array of one; null when they are not documents. */
    public IData[] getAsIDataArray(String key) {
        Object o = ValuesEmulator.get(data, key);
        if (o instanceof IData) {
            return new IData[] {(IData) o};
        } else if (o instanceof Object[]) {
            try {
                return Arrays.copyOf((Object[]) o, ((Object[]) o).length, IData[].class);
            } catch (ArrayStoreException e) {
                return null;
            }
        }
        return null;
    }

    /** The IData of the key, or null when the value is none. */
    public IData getAsIData(String key) {
        Object o = ValuesEmulator.get(data, key);
        return o instanceof IData ? (IData) o : null;
    }
}
