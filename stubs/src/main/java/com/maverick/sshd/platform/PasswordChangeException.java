/*
 * Stand-in for Maverick Legacy SSHD (PasswordChangeException), which no registry serves: written from the
 * project's callers, it hands the SSH work to Apache MINA SSHD 2.20.1.
 */
package com.maverick.sshd.platform;

/** Thrown by a password provider when the password must be changed; the login is then refused. */
public class PasswordChangeException extends Exception {

    private static final long serialVersionUID = 1L;
}
