/*
 * Stand-in for Maverick Legacy SSHD (IPPolicy), which no registry serves: written from the
 * project's callers, it hands the SSH work to Apache MINA SSHD 2.20.1.
 */
package com.maverick.sshd;

import java.net.InetAddress;

/** Asked for each accepted connection before the SSH handshake; false closes it. Allows all by default. */
public class IPPolicy {

    public boolean checkConnection(InetAddress remoteAddress) {
        return true;
    }
}
