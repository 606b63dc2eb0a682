/*
 * Stand-in for Maverick Legacy SSHD (SecurityLevel), which no registry serves: written from the
 * project's callers, it hands the SSH work to Apache MINA SSHD 2.20.1.
 */
package com.maverick.ssh;

/** Minimum strength of the algorithms a new SshContext offers. */
public enum SecurityLevel {
    NONE, WEAK, STRONG, PARANOID
}
