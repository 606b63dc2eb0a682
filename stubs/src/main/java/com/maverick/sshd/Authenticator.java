/*
 * Stand-in for Maverick Legacy SSHD (Authenticator), which no registry serves: written from the
 * project's callers, it hands the SSH work to Apache MINA SSHD 2.20.1.
 */
package com.maverick.sshd;

/** Marker for what AuthenticationMechanismFactory.addProvider takes. */
public interface Authenticator {
}
