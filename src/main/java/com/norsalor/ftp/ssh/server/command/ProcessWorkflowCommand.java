package com.norsalor.ftp.ssh.server.command;

import com.maverick.sshd.Connection;
import com.maverick.sshd.platform.ExecutableCommand;
import com.norsalor.bridgegate.data.Tuple2;
import com.norsalor.ftp.ssh.server.SSHBGConnection;
import com.norsalor.ftp.ssh.server.postprocess.SSHProcessEvent;
import com.norsalor.ftp.ssh.server.postprocess.SSHThreadQueue;

import java.nio.file.Path;
import java.util.Map;

/**
 * pw &lt;file&gt;: queues the account's real-time workflow run on a file of the user's home folder.
 */
public class ProcessWorkflowCommand extends ExecutableCommand {
    private String fileArg = "";
    private int exitCode = 0;

    public ProcessWorkflowCommand() {
        super(32768);
    }

    public int getExitCode() {
        return exitCode;
    }

    public void kill() {
    }

    public boolean createProcess(String cmd, Map environment) {
        // The limit of two keeps spaces inside the name: "pw my file.txt" gives "my file.txt".
        String[] words = cmd.trim().split("\\s+", 2);
        fileArg = words.length > 1 ? words[1].trim() : "";
        return true;
    }

    public void onStart() {
        if (fileArg.isEmpty()) {
            exitCode = 1;
            session.sendChannelData("usage: pw <file>   runs the real-time workflow on a file of your home folder\r\n".getBytes());
            return;
        }
        try {
            Connection con = session.getConnection();
            Tuple2<String, String> info = SSHBGConnection.apply().getFTPInfo(con.getUsername());
            Path home = Path.of(info.getFirst()).toAbsolutePath().normalize();
            // Leading slashes are stripped so /in/a.csv resolves under home instead of replacing
            // it, and normalize folds .. so the check below sees the real target: with home
            // /data/acme, ../other/f becomes /data/other/f and is refused.
            Path file = home.resolve(fileArg.replaceFirst("^/+", "")).normalize();
            if (!file.startsWith(home) || !file.toFile().isFile()) {
                exitCode = 1;
                session.sendChannelData(("pw: no such file in your home folder: " + fileArg + "\r\n").getBytes());
                return;
            }
            // The second element of the server's answer is the account, and the event gets the
            // full resolved path.
            SSHThreadQueue.addToQueue(new SSHProcessEvent(SSHProcessEvent.ACTION.RUN_WF, file.toString(),
                    con.getUsername(), info.getSecond(), con.getRemoteAddress(), ""));
            session.sendChannelData(("workflow queued for " + fileArg + "\r\n").getBytes());
        } catch (Exception e) {
            exitCode = 1;
            session.sendChannelData(("pw error: " + e.getMessage() + "\r\n").getBytes());
        }
    }
}
