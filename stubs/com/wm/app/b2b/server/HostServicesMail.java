// Stand-in for the integration server's mail service pub.client:smtp, which sends an e-mail through an SMTP
// server. The stand-in connects to no server: it writes the message, with the server it was meant for, to a file
// of its own under <server home>/logs/mail.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public final class HostServicesMail {
    private static final AtomicInteger count = new AtomicInteger();

    private HostServicesMail() {
    }

    /** Registers pub.client:smtp. */
    public static void register() {
        Service.register("pub.client:smtp", HostServicesMail::smtp);
    }

    /**
     * In: "to" (comma-separated), "from", "subject", "body", "charset" (default UTF-8), "mailhost",
     * "mailhostPort". Out: "status", the path of the file the message was written to.
     */
    private static IData smtp(IData pipeline) throws ServiceException {
        String to = ValuesEmulator.getString(pipeline, "to");
        String host = ValuesEmulator.getString(pipeline, "mailhost");
        if (to == null || to.isEmpty() || host == null || host.isEmpty()) {
            throw new ServiceException("to and mailhost are required");
        }
        String port = ValuesEmulator.getString(pipeline, "mailhostPort");
        String charset = ValuesEmulator.getString(pipeline, "charset");
        String body = ValuesEmulator.getString(pipeline, "body");
        String message = "X-Mailhost: " + host + (port == null ? "" : ":" + port) + "\n"
                + "From: " + ValuesEmulator.getString(pipeline, "from") + "\n"
                + "To: " + to + "\n"
                + "Subject: " + ValuesEmulator.getString(pipeline, "subject") + "\n\n"
                + (body == null ? "" : body);
        File dir = new File(Server.getHomeDir(), "logs/mail");
        File file = new File(dir, System.currentTimeMillis() + "-" + count.incrementAndGet() + ".eml");
        try {
            Files.createDirectories(dir.toPath());
            Files.write(file.toPath(), message.getBytes(Charset.forName(charset == null ? "UTF-8" : charset)));
        } catch (IOException e) {
            throw new ServiceException(e);
        }
        IData out = IDataFactory.create();
        ValuesEmulator.put(out, "status", file.getPath());
        return out;
    }
}
