// Stand-in for the integration server's IDataFactory: makes empty documents.
package com.wm.data;

import com.wm.util.Values;

public class IDataFactory {
    public static IData create() {
        return new Values();
    }

    /** The size is a hint only. */
    public static IData create(int size) {
        return new Values();
    }
}
