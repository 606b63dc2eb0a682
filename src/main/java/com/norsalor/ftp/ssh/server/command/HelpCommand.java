/*
 * Prints a fixed list of the shell's commands when started and ends with exit code 0. Any
 * arguments are accepted and ignored, and kill has nothing to stop because the text is sent at
 * once.
 */
package com.norsalor.ftp.ssh.server.command;

import com.maverick.sshd.platform.ExecutableCommand;

import java.util.Map;

/**
 * help: lists the commands the server offers and what each does.
 */
public class HelpCommand extends ExecutableCommand {

    private static final String HELP = "Commands:\r\n"
            + "  help        lists these commands\r\n"
            + "  pw <file>   runs the account's real-time workflow on a file of your home folder\r\n"
            + "  rfwr        reloads the firewall rules from the BridgeGate server\r\n"
            + "  rbgc        reloads the server's settings (bridgegate.xml)\r\n"
            + "  scp         copies files to and from your home folder\r\n"
            + "  exit        ends the shell\r\n";

    public HelpCommand() {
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
        // Each line ends in CR LF so that a terminal goes back to the first column before the next
        // line.
        session.sendChannelData(HELP.getBytes());
    }
}
