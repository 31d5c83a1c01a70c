// Stand-in for the integration server's Service: invokes services by name through an in-memory registry.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.net.HttpHeader;
import com.wm.util.Values;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class Service {
    /** A service body: takes the pipeline and returns its outputs (the same pipeline, another document, or null). */
    @FunctionalInterface
    public interface Handler {
        IData invoke(IData pipeline) throws Exception;
    }

    private static final Map<String, Handler> registry = new ConcurrentHashMap<>();

    /** Registers, or replaces, the service of that full name ("folder.sub:name"). */
    public static void register(String fullName, Handler handler) {
        registry.put(NSName.create(fullName).getFullName(), Objects.requireNonNull(handler, "handler"));
    }

    /** Removes the service of that full name; unknown names are ignored. */
    public static void unregister(String fullName) {
        registry.remove(NSName.create(fullName).getFullName());
    }

    public static IData doInvoke(String ifc, String svc, IData input) throws Exception {
        return invoke(NSName.create(ifc + ":" + svc), input);
    }

    public static Values doInvoke(String ifc, String svc, Values input) throws Exception {
        return Values.use(invoke(NSName.create(ifc + ":" + svc), input));
    }

    public static IData doInvoke(NSName name, IData input) throws Exception {
        return invoke(name, input);
    }

    /**
     * Starts the service on a ThreadManager thread, as the current user. A failure, an unknown
     * service included, is thrown by the returned thread's getIData.
     */
    public static ServiceThread doThreadInvoke(String ifc, String svc, IData input) {
        ServiceThread st = new ServiceThread(NSName.create(ifc + ":" + svc), input);
        ThreadManager.runTarget(st);
        return st;
    }

    /** The stand-in runs as a single server, never in an IS cluster. */
    public static boolean isClusterAware() {
        return false;
    }

    /**
     * Sets the HTTP response body of the current request. The stand-in has no HTTP listener, so
     * no invocation has a response to set and the body is dropped.
     */
    public static void setResponse(Values pipeline, byte[] data) {
    }

    /** Null: no invocation of the stand-in comes through HTTP. */
    public static HttpHeader getHttpRequestHeader(Values pipeline) {
        return null;
    }

    /** Null: no invocation of the stand-in comes through HTTP. */
    public static HttpHeader getHttpResponseHeader(Values pipeline) {
        return null;
    }

    /**
     * Runs the registered handler on the pipeline (a new one for null) under the current invoke
     * state, or a state made for the call. Outputs returned in another document are merged into the
     * pipeline, which is returned, so callers may read them from either. Failures other than
     * ServiceException are wrapped in one.
     */
    private static IData invoke(NSName name, IData input) throws Exception {
        Handler h = name == null ? null : registry.get(name.getFullName());
        if (h == null) {
            throw new UnknownServiceException("Unknown service: " + name);
        }
        IData pipeline = input == null ? IDataFactory.create() : input;
        InvokeState state = InvokeState.getCurrentState();
        boolean own = state == null;
        if (own) {
            state = InvokeState.create();
            InvokeState.setCurrentState(state);
        }
        Values saved = state.input;
        state.input = Values.use(pipeline);
        try {
            IData out = h.invoke(pipeline);
            if (out != null && out != pipeline) {
                IDataUtil.merge(out, pipeline);
            }
            return pipeline;
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {
            state.input = saved;
            if (own) {
                InvokeState.setCurrentState(null);
            }
        }
    }
}
