// Stand-in for the integration server's remote invoke and user administration: pub.remote:invoke (runs $service on
// the server of a remote server alias) and wm.server.access:userAdd (adds a user account). The stand-in is one
// server, so every alias, defined with addRemoteServer as the administrator defines remote servers, reaches this
// server as the alias's user: $service runs here as that user, on the pipeline without $alias, $service and
// $close, and its outputs come back in the pipeline.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HostServicesCluster {
    /** Remote server alias to the user it logs in as. */
    private static final Map<String, String> aliases = new ConcurrentHashMap<>();

    private HostServicesCluster() {
    }

    /** Registers pub.remote:invoke and wm.server.access:userAdd. */
    public static void register() {
        Service.register("pub.remote:invoke", HostServicesCluster::invoke);
        Service.register("wm.server.access:userAdd", HostServicesCluster::userAdd);
    }

    /** Defines, or redefines, a remote server alias that logs in as the user. */
    public static void addRemoteServer(String alias, String user) {
        aliases.put(alias, user);
    }

    /** In: $alias (a defined alias), $service (folder:name), $close and the service's inputs. */
    private static IData invoke(IData pipeline) throws Exception {
        IData remote = IDataUtil.clone(pipeline);
        IDataCursor c = remote.getCursor();
        String alias = IDataUtil.getString(c, "$alias");
        String service = IDataUtil.getString(c, "$service");
        for (String key : new String[] {"$alias", "$service", "$close"}) {
            if (c.first(key)) {
                c.delete();
            }
        }
        c.destroy();
        String userName = alias == null ? null : aliases.get(alias);
        User user = UserManager.getUser(userName);
        if (user == null) {
            throw new ServiceException("No remote server alias " + alias + " with a known user");
        }
        if (service == null || service.indexOf(':') < 0) {
            throw new ServiceException("$service must name a service as folder:name: " + service);
        }
        Exception[] failure = new Exception[1];
        InvokeState.runAs(user, () -> {
            try {
                Service.doInvoke(NSName.create(service), remote);
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
        return remote;
    }

    /** In: username, of a user that does not exist yet. */
    private static IData userAdd(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String name = IDataUtil.getString(c, "username");
        c.destroy();
        if (name == null || name.isEmpty()) {
            throw new ServiceException("username is required");
        }
        if (UserManager.getUser(name) != null) {
            throw new ServiceException("User " + name + " already exists");
        }
        UserManager.addUser(name);
        return null;
    }
}
