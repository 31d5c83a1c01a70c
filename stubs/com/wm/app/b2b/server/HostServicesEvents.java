// Stand-in for the integration server's event and alert services: pub.event.routing:send (publishes an
// event document), pub.alert:channels (lists the alert channels) and pub.alert:emit (sends an alert to a
// channel). What is sent or emitted is kept, in order, for whoever reads it.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

public final class HostServicesEvents {
    private static final List<IData> sent = new ArrayList<>();
    private static final List<IData> emitted = new ArrayList<>();
    private static final List<IData> channels = new ArrayList<>();

    private HostServicesEvents() {
    }

    /** Registers pub.event.routing:send, pub.alert:channels and pub.alert:emit. */
    public static void register() {
        Service.register("pub.event.routing:send", HostServicesEvents::send);
        Service.register("pub.alert:channels", HostServicesEvents::channels);
        Service.register("pub.alert:emit", HostServicesEvents::emit);
    }

    /** Adds an alert channel, as the server's administrator does. */
    public static synchronized void addChannel(String id, String displayName) {
        IData c = IDataFactory.create();
        IDataCursor cur = c.getCursor();
        cur.insertAfter("id", id);
        cur.insertAfter("displayName", displayName);
        cur.destroy();
        channels.add(c);
    }

    /** The inputs of pub.event.routing:send so far (documentTypeName, event). */
    public static synchronized List<IData> getSentEvents() {
        return new ArrayList<>(sent);
    }

    /** The inputs of pub.alert:emit so far (channelId, severity, subject, contentType, content). */
    public static synchronized List<IData> getEmittedAlerts() {
        return new ArrayList<>(emitted);
    }

    /** The event document must have evt:Header with evt:Type, and evt:Body. */
    private static synchronized IData send(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        IData event = IDataUtil.getIData(c, "event");
        c.destroy();
        IDataCursor ec = event == null ? null : event.getCursor();
        IData header = ec == null ? null : IDataUtil.getIData(ec, "evt:Header");
        boolean body = ec != null && ec.first("evt:Body");
        if (header == null || IDataUtil.getString(header.getCursor(), "evt:Type") == null || !body) {
            throw new ServiceException("event must have evt:Header/evt:Type and evt:Body");
        }
        sent.add(IDataUtil.clone(pipeline));
        return null;
    }

    private static synchronized IData channels(IData pipeline) {
        IData out = IDataFactory.create();
        IDataCursor c = out.getCursor();
        c.insertAfter("channels", channels.toArray(new IData[0]));
        c.destroy();
        return out;
    }

    /** channelId must name a known channel, and severity and subject must be given. */
    private static synchronized IData emit(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String channelId = IDataUtil.getString(c, "channelId");
        String severity = IDataUtil.getString(c, "severity");
        String subject = IDataUtil.getString(c, "subject");
        c.destroy();
        boolean known = false;
        for (IData ch : channels) {
            known |= IDataUtil.getString(ch.getCursor(), "id").equals(channelId);
        }
        if (!known || severity == null || subject == null) {
            throw new ServiceException("pub.alert:emit needs a known channelId, a severity and a subject");
        }
        emitted.add(IDataUtil.clone(pipeline));
        return null;
    }
}
