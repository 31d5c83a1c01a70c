// Stand-in for the integration server's IData (com.wm.data): an ordered key/value document.
package com.wm.data;

public interface IData {
    IDataCursor getCursor();
}
