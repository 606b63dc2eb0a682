/*
 * Stand-in for Maverick Legacy SSHD (ConnectionManager), which no registry serves: written from the
 * project's callers, it hands the SSH work to Apache MINA SSHD 2.20.1 (lists the live MINA sessions).
 */
package com.maverick.sshd;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.sshd.common.session.Session;

/** The live connections of every server in this JVM. */
public class ConnectionManager {

    private static final ConnectionManager INSTANCE = new ConnectionManager();

    private final Map<Session, Connection> connections = new ConcurrentHashMap<>();

    private ConnectionManager() {
    }

    public static ConnectionManager getInstance() {
        return INSTANCE;
    }

    public Connection[] getAllConnections() {
        return connections.values().toArray(new Connection[0]);
    }

    /** Distinct names of the logged-on (authenticated) users. */
    public String[] getLoggedOnUsers() {
        return connections.values().stream()
                .filter(c -> c.session.isAuthenticated() && c.getUsername() != null)
                .map(Connection::getUsername).distinct().toArray(String[]::new);
    }

    /** The authenticated connections of user. */
    public Connection[] getUserConnections(String user) {
        return connections.values().stream()
                .filter(c -> c.session.isAuthenticated() && user != null && user.equals(c.getUsername()))
                .toArray(Connection[]::new);
    }

    void add(Connection con) {
        connections.put(con.session, con);
    }

    void remove(Session session) {
        connections.remove(session);
    }

    Connection get(Session session) {
        return connections.get(session);
    }
}
