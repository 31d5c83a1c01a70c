// Stand-in for the integration server's ServiceThread: a service running in the background, whose output can be awaited.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;

public class ServiceThread implements Runnable {
    private final NSName name;
    private final IData input;
    private IData output;
    private Throwable failure;
    private boolean done;

    ServiceThread(NSName name, IData input) {
        this.name = name;
        this.input = input;
    }

    /** Invokes the service; Service.doThreadInvoke hands this to ThreadManager. */
    public void run() {
        IData out = null;
        Throwable err = null;
        try {
            out = Service.doInvoke(name, input);
        } catch (Throwable t) {
            err = t;
        }
        synchronized (this) {
            output = out;
            failure = err;
            done = true;
            notifyAll();
        }
    }

    /** Waits for the service to end and returns its output, or throws its failure. */
    public synchronized IData getIData() throws ServiceException {
        while (!done) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new ServiceException("Interrupted while waiting for " + name);
            }
        }
        if (failure instanceof ServiceException) {
            throw (ServiceException) failure;
        }
        if (failure != null) {
            throw new ServiceException(failure);
        }
        return output;
    }
}
