/*
 * Stand-in for Maverick Legacy SSHD (SshKeyPair), which no registry serves: written from the
 * project's callers, it hands the SSH work to Apache MINA SSHD 2.20.1.
 */
package com.maverick.ssh.components;

import java.security.KeyPair;

/** A key pair as loaded by MINA's key loaders. */
public class SshKeyPair {

    private final KeyPair keyPair;

    public SshKeyPair(KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }
}
