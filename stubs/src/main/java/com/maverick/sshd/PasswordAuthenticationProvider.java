/*
 * Stand-in for Maverick Legacy SSHD (PasswordAuthenticationProvider), which no registry serves: written from the
 * project's callers, it hands the SSH work to Apache MINA SSHD 2.20.1 (asked by MINA's PasswordAuthenticator).
 */
package com.maverick.sshd;

import com.maverick.sshd.platform.PasswordChangeException;

import java.io.IOException;

/** Checks passwords; each one added to the factory is asked in turn until one accepts. */
public abstract class PasswordAuthenticationProvider implements Authenticator {

    public abstract boolean verifyPassword(Connection con, String username, String password)
            throws PasswordChangeException, IOException;

    public abstract boolean changePassword(Connection con, String username, String oldpassword, String newpassword)
            throws PasswordChangeException, IOException;
}
