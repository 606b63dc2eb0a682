/*
 * Stand-in for Maverick Legacy SSHD (SessionChannel), which no registry serves: written from the
 * project's callers, it hands the SSH work to Apache MINA SSHD 2.20.1 (wraps a MINA session channel's streams).
 */
package com.maverick.sshd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/** The session channel a command talks to the client through. */
public class SessionChannel {

    private final Connection connection;
    private final SshContext context;
    private final InputStream in;
    private final OutputStream out;

    SessionChannel(Connection connection, SshContext context, InputStream in, OutputStream out) {
        this.connection = connection;
        this.context = context;
        this.in = in;
        this.out = out;
    }

    /** Writes data to the client's stdout and flushes it. */
    public void sendChannelData(byte[] data) {
        try {
            out.write(data);
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The client's input. */
    public InputStream getInputStream() {
        return in;
    }

    public Connection getConnection() {
        return connection;
    }

    public SshContext getContext() {
        return context;
    }
}
