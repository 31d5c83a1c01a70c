// Stand-in for the integration server's client Context: a connection to a remote integration server.
package com.wm.app.b2b.client;

import com.wm.data.IData;

/**
 * The stand-in has no remote transport: connecting fails, so every remote server counts as
 * unreachable.
 */
public class Context {
    public Context(int type) {
    }

    public void connect(String host, String user, String password) throws ServiceException {
        throw new ServiceException("Cannot connect to " + host + ": the stand-in server has no remote connections");
    }

    public IData invoke(String ifc, String svc, IData input) throws ServiceException {
        throw new ServiceException("Not connected: cannot invoke " + ifc + ":" + svc);
    }

    /** Nothing is ever connected, so there is nothing to close. */
    public void disconnect() {
    }
}
