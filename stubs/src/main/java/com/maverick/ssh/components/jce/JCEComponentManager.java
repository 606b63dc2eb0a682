/*
 * Stand-in for Maverick Legacy SSHD (JCEComponentManager), which no registry serves: written from the
 * project's callers, it hands the SSH work to Apache MINA SSHD 2.20.1.
 */
package com.maverick.ssh.components.jce;

import com.maverick.ssh.SecurityLevel;

/** Holds the minimum security level; an SshContext created afterwards offers only algorithms at or above it. */
public class JCEComponentManager {

    private static final JCEComponentManager INSTANCE = new JCEComponentManager();

    private volatile SecurityLevel level = SecurityLevel.WEAK;

    private JCEComponentManager() {
    }

    public static JCEComponentManager getInstance() {
        return INSTANCE;
    }

    public void setMinimumSecurityLevel(SecurityLevel level) {
        this.level = level;
    }

    public SecurityLevel getSecurityLevel() {
        return level;
    }
}
