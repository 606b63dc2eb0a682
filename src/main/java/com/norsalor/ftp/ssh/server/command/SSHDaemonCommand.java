/*
 * Runs an interactive shell on the session. It prints a prompt, reads a line, runs it and prompts
 * again until the input ends or the line is exit. run looks up the class registered in the session
 * context under the first word. It makes a fresh instance, hands it this session, and calls
 * createProcess and then onStart on this same thread, so the command's output comes before the
 * next prompt.
 */
package com.norsalor.ftp.ssh.server.command;

import com.maverick.sshd.platform.ExecutableCommand;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The interactive shell: reads lines and runs the registered commands by name; exit ends it.
 */
public class SSHDaemonCommand extends ExecutableCommand {
    private static final String PROMPT = "bridgegate> ";

    public SSHDaemonCommand() {
        super(32768);
    }

    public int getExitCode() {
        return 0;
    }

    public void kill() {
    }

    public boolean createProcess(String cmd, Map environment) {
        return true;
    }

    public void onStart() {
        try {
            session.sendChannelData(PROMPT.getBytes());
            String line;
            while ((line = readLine(session.getInputStream())) != null && !"exit".equals(line.trim())) {
                run(line.trim());
                session.sendChannelData(PROMPT.getBytes());
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private void run(String line) {
        if (line.isEmpty()) {
            return;
        }
        // Only the first word picks the command; the whole line goes to createProcess so the
        // command can read its own arguments.
        Class<? extends ExecutableCommand> cls = session.getContext().getCommand(line.split("\\s+")[0]);
        try {
            if (cls == null) {
                session.sendChannelData(("unknown command: " + line + "  (help lists the commands)\r\n").getBytes());
                return;
            }
            // A new instance per line means state such as fileArg never carries over; a class
            // without a no-argument constructor ends in the error message below.
            ExecutableCommand command = cls.getDeclaredConstructor().newInstance();
            command.init(session);
            if (command.createProcess(line, new HashMap<>())) {
                command.onStart();
            }
            session.sendChannelData("\r\n".getBytes());
        } catch (ReflectiveOperationException e) {
            session.sendChannelData((line + " error: " + e.getMessage() + "\r\n").getBytes());
        }
    }

    /**
     * A line ended by CR or LF (a terminal sends CR), echoed back; null at the end of the input.
     */
    private String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\r' || c == '\n') {
                // CR ends a line even when it is empty, and LF ends one that has text; a lone LF
                // after CR is dropped, so CR LF gives one line, not an extra empty one.
                if (line.length() > 0 || c == '\r') {
                    session.sendChannelData("\r\n".getBytes());
                    return line.toString();
                }
            } else {
                line.append((char) c);
                session.sendChannelData(new byte[] {(byte) c});
            }
        }
        // Input that stops mid-line still returns that text; null, which ends the shell loop,
        // comes only when nothing is pending.
        return line.length() > 0 ? line.toString() : null;
    }
}
