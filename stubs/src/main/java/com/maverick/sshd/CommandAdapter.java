/*
 * Stand-in for Maverick Legacy SSHD (running ExecutableCommands), which no registry serves: written from the
 * project's callers, it hands the SSH work to Apache MINA SSHD 2.20.1 (runs a command as a MINA Command).
 */
package com.maverick.sshd;

import com.maverick.sshd.platform.ExecutableCommand;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Runs an ExecutableCommand (or reports an unknown one) for an exec or shell request. */
final class CommandAdapter implements Command {

    private static final Logger LOG = LoggerFactory.getLogger(CommandAdapter.class);

    private final SshContext context;
    private final ExecutableCommand command;
    private final String commandLine;
    private InputStream in;
    private OutputStream out;
    private OutputStream err;
    private ExitCallback exit;
    private volatile boolean finished;
    private volatile boolean killed;

    /** command null: commandLine names no registered command. */
    CommandAdapter(SshContext context, ExecutableCommand command, String commandLine) {
        this.context = context;
        this.command = command;
        this.commandLine = commandLine;
    }

    @Override
    public void setInputStream(InputStream in) {
        this.in = in;
    }

    @Override
    public void setOutputStream(OutputStream out) {
        this.out = out;
    }

    @Override
    public void setErrorStream(OutputStream err) {
        this.err = err;
    }

    @Override
    public void setExitCallback(ExitCallback exit) {
        this.exit = exit;
    }

    @Override
    public void start(ChannelSession channel, Environment env) throws IOException {
        if (command == null) {
            finished = true;
            String name = commandLine.trim().split("\\s+", 2)[0];
            err.write((name + ": command not found\n").getBytes(StandardCharsets.UTF_8));
            err.flush();
            exit.onExit(127);
            return;
        }
        Connection con = ConnectionManager.getInstance().get(channel.getSession());
        command.init(new SessionChannel(con, context, in, out));
        if (!command.createProcess(commandLine, new HashMap<>(env.getEnv()))) {
            finished = true;
            exit.onExit(1);
            return;
        }
        Thread thread = new Thread(this::run, "ssh-command " + commandLine);
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        int code = 1;
        try {
            command.onStart();
            if (!killed) {
                out.flush();
                code = command.getExitCode();
            }
        } catch (IOException | RuntimeException e) {
            if (!killed) {
                LOG.warn("Command '{}' failed: {}", commandLine, e.toString());
            }
        } finally {
            finished = true;
        }
        if (!killed) {
            exit.onExit(code);
        }
    }

    @Override
    public void destroy(ChannelSession channel) {
        if (!finished) {
            killed = true;
            command.kill();
        }
    }
}
