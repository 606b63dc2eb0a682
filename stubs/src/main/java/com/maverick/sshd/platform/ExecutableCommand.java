/*
 * Stand-in for Maverick Legacy SSHD (ExecutableCommand), which no registry serves: written from the
 * project's callers, it hands the SSH work to Apache MINA SSHD 2.20.1 (the stub runs it as a MINA Command).
 */
package com.maverick.sshd.platform;

import com.maverick.sshd.SessionChannel;

import java.util.Map;

/**
 * A command run for an exec or shell request: a new instance, init, createProcess (false ends with exit status 1),
 * onStart on its own thread, then the channel is closed with getExitCode(). kill() when the client closes first.
 */
public abstract class ExecutableCommand {

    protected SessionChannel session;

    /** maxWindowSize is not used: MINA sizes the channel windows itself. */
    public ExecutableCommand(int maxWindowSize) {
    }

    public void init(SessionChannel session) {
        this.session = session;
    }

    public abstract boolean createProcess(String cmd, Map environment);

    public abstract void onStart();

    public abstract int getExitCode();

    public abstract void kill();
}
