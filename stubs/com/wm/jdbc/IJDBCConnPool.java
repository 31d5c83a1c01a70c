// Stand-in for the integration server's JDBC connection pool (com.wm.jdbc): a small pool of connections over the JDBC driver.
package com.wm.jdbc;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Properties;
import java.util.Set;

/**
 * Connections come from DriverManager (the driver registers itself). Borrowed connections are
 * checked before they are handed out; released ones are rolled back when left in a transaction
 * and set back to auto-commit.
 */
public class IJDBCConnPool {
    private final String url;
    private final Properties props = new Properties();
    private final int minConnections;
    private final int maxConnections;
    private final long waitMillis;
    private final Deque<Connection> idle = new ArrayDeque<>();
    private final Set<Connection> inUse = Collections.newSetFromMap(new IdentityHashMap<>());
    private boolean closed;

    /**
     * Opens minConnections at once; at most maxConnections are open together. A borrower waits up
     * to waitMillis for a free connection.
     */
    public IJDBCConnPool(String url, String user, String password, int minConnections, int maxConnections,
                         long waitMillis) throws SQLException {
        this.url = url;
        if (user != null) {
            props.setProperty("user", user);
        }
        if (password != null) {
            props.setProperty("password", password);
        }
        this.minConnections = Math.max(0, minConnections);
        this.maxConnections = Math.max(1, Math.max(this.minConnections, maxConnections));
        this.waitMillis = waitMillis;
        try {
            for (int i = 0; i < this.minConnections; i++) {
                idle.push(open());
            }
        } catch (SQLException e) {
            shutdown();
            throw e;
        }
    }

    public synchronized Connection getConnection() throws SQLException {
        long deadline = System.currentTimeMillis() + waitMillis;
        while (true) {
            if (closed) {
                throw new SQLException("The connection pool for " + url + " is shut down");
            }
            Connection c = idle.poll();
            if (c != null) {
                if (isUsable(c)) {
                    inUse.add(c);
                    return c;
                }
                closeQuietly(c);
                continue;
            }
            if (inUse.size() < maxConnections) {
                c = open();
                inUse.add(c);
                return c;
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                throw new SQLException("No free connection to " + url + " after " + waitMillis + " ms ("
                        + maxConnections + " in use)");
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new SQLException("Interrupted while waiting for a connection to " + url);
            }
        }
    }

    /** Returns a borrowed connection to the pool. Null and connections of other pools are ignored. */
    public synchronized void releaseConnection(Connection c) {
        if (c == null || !inUse.remove(c)) {
            return;
        }
        try {
            if (closed || c.isClosed()) {
                closeQuietly(c);
            } else {
                if (!c.getAutoCommit()) {
                    c.rollback();
                    c.setAutoCommit(true);
                }
                idle.push(c);
            }
        } catch (SQLException e) {
            closeQuietly(c);
        }
        notifyAll();
    }

    /**
     * After a failure on a borrowed connection: the same connection when it still works, else it is
     * dropped and a new borrowed one is returned, or null when none can be had.
     */
    public Connection handleSQLException(Connection c, Throwable t) {
        if (c != null && isUsable(c)) {
            return c;
        }
        synchronized (this) {
            if (c != null && inUse.remove(c)) {
                closeQuietly(c);
                notifyAll();
            }
        }
        try {
            return getConnection();
        } catch (SQLException e) {
            return null;
        }
    }

    /** url, minConnections, maxConnections, inUseConnections, idleConnections, totalConnections. */
    public synchronized IData getPoolInfo() {
        IData info = IDataFactory.create();
        ValuesEmulator.put(info, "url", url);
        ValuesEmulator.put(info, "minConnections", Integer.toString(minConnections));
        ValuesEmulator.put(info, "maxConnections", Integer.toString(maxConnections));
        ValuesEmulator.put(info, "inUseConnections", Integer.toString(inUse.size()));
        ValuesEmulator.put(info, "idleConnections", Integer.toString(idle.size()));
        ValuesEmulator.put(info, "totalConnections", Integer.toString(inUse.size() + idle.size()));
        return info;
    }

    /** Closes the idle connections now and borrowed ones as they come back; later borrows fail. */
    public synchronized void shutdown() {
        closed = true;
        Connection c;
        while ((c = idle.poll()) != null) {
            closeQuietly(c);
        }
        notifyAll();
    }

    private Connection open() throws SQLException {
        return DriverManager.getConnection(url, props);
    }

    private static boolean isUsable(Connection c) {
        try {
            return !c.isClosed() && c.isValid(5);
        } catch (SQLException e) {
            return false;
        }
    }

    private static void closeQuietly(Connection c) {
        try {
            c.close();
        } catch (SQLException e) {
            // already unusable
        }
    }
}
