/*
 * Stand-in for Maverick Legacy SSHD (Connection), which no registry serves: written from the
 * project's callers, it hands the SSH work to Apache MINA SSHD 2.20.1 (one per MINA session).
 */
package com.maverick.sshd;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HexFormat;

import org.apache.sshd.common.kex.KexProposalOption;
import org.apache.sshd.common.session.Session;

/** One client connection (a MINA session). */
public class Connection {

    final Session session;
    final SshContext context;
    /** The name being logged in with, until MINA records the authenticated one. */
    volatile String loginName;

    Connection(Session session, SshContext context) {
        this.session = session;
        this.context = context;
    }

    public String getUsername() {
        String name = session.getUsername();
        return name != null ? name : loginName;
    }

    /** The client's host address, e.g. "127.0.0.1". */
    public String getRemoteAddress() {
        SocketAddress address = session.getRemoteAddress();
        if (address instanceof InetSocketAddress inet) {
            return inet.getAddress() != null ? inet.getAddress().getHostAddress() : inet.getHostString();
        }
        return String.valueOf(address);
    }

    public String getCipherCS() {
        return session.getNegotiatedKexParameter(KexProposalOption.C2SENC);
    }

    public String getCipherSC() {
        return session.getNegotiatedKexParameter(KexProposalOption.S2CENC);
    }

    /** The SSH session id in hex, or null before the key exchange. */
    public String getSessionId() {
        byte[] id = session.getSessionId();
        return id == null ? null : HexFormat.of().formatHex(id);
    }
}
