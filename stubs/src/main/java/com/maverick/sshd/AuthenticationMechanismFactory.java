/*
 * Stand-in for Maverick Legacy SSHD (AuthenticationMechanismFactory), which no registry serves: written from the
 * project's callers, it hands the SSH work to Apache MINA SSHD 2.20.1.
 */
package com.maverick.sshd;

/** The login providers an SshContext asks, in the order they were added. */
public interface AuthenticationMechanismFactory {

    void addProvider(Authenticator provider);

    Authenticator[] getProviders();
}
