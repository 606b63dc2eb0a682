/*
 * Stand-in for Maverick Legacy SSHD (ScpCommand), which no registry serves: written from the
 * project's callers, it hands the SSH work to Apache MINA SSHD 2.20.1.
 */
package com.maverick.sshd.scp;

import com.maverick.sshd.platform.ExecutableCommand;

import java.util.Map;

/**
 * Marker registered with SshContext.addCommand: for an exec of a name registered with this class the stub runs
 * MINA's SCP (sshd-scp) on the connection's file system, not this class.
 */
public class ScpCommand extends ExecutableCommand {

    public ScpCommand() {
        super(32768);
    }

    @Override
    public boolean createProcess(String cmd, Map environment) {
        return false;
    }

    @Override
    public void onStart() {
    }

    @Override
    public int getExitCode() {
        return 1;
    }

    @Override
    public void kill() {
    }
}
