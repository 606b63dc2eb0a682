package com.norsalor.ftp.ssh.server;

import com.norsalor.bridgegate.data.CloudFileHistory;
import com.norsalor.util.Utils;
import com.norsalor.util.log.Log;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

/**
 * Real-time processing: the account's real-time workflow run by the BridgeGate server on a file that arrived.
 */
public class BGRTP {

    /**
     * Present (the alias) when the BridgeGate server says the workflow engine for that alias is up.
     */
    public static Optional<String> isRemoteWfAvailable(String alias) {
        try {
            List<String> answer = Utils.askBridgeGateServer("_WF_AVAILABLE", alias);
            // An empty answer, a first element other than "true" (ignoring case) or an IOException
            // all mean unavailable.
            return !answer.isEmpty() && Boolean.parseBoolean(answer.get(0)) ? Optional.of(alias) : Optional.empty();
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /**
     * Asks the BridgeGate server to run the account's real-time workflow on the file; true when it ran.
     */
    public static boolean realTimeProcess(String user, String account, String filePath, String fullFileDirectory,
            CloudFileHistory row, String ip) {
        try {
            // row must be non-null; only its fileName is sent, alongside filePath.
            List<String> answer = Utils.askBridgeGateServer("_RTP", user, account, filePath, fullFileDirectory,
                    row.fileName, ip);
            // Only a first element of "true" (ignoring case) counts as run. An IOException is
            // logged and gives false.
            return !answer.isEmpty() && Boolean.parseBoolean(answer.get(0));
        } catch (IOException e) {
            Log.error(BGRTP.class, "Real-time workflow not run on " + filePath, e);
            return false;
        }
    }
}
