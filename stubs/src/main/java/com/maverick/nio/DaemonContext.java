/*
 * Stand-in for Maverick Legacy SSHD (DaemonContext), which no registry serves: written from the
 * project's callers, it hands the SSH work to Apache MINA SSHD 2.20.1.
 */
package com.maverick.nio;

import com.maverick.sshd.SshContext;

import java.util.ArrayList;
import java.util.List;

/** What Daemon.configure fills in: the listening interfaces and the number of transfer threads. */
public class DaemonContext {

    record ListeningInterface(String address, int port, SshContext context) {
    }

    private final List<ListeningInterface> interfaces = new ArrayList<>();
    private int permanentTransferThreads;

    public void addListeningInterface(String address, int port, SshContext ctx) {
        interfaces.add(new ListeningInterface(address, port, ctx));
    }

    /** Kept and used as the number of MINA nio worker threads of each server. */
    public void setPermanentTransferThreads(int threads) {
        this.permanentTransferThreads = threads;
    }

    List<ListeningInterface> listeningInterfaces() {
        return interfaces;
    }

    int permanentTransferThreads() {
        return permanentTransferThreads;
    }
}
