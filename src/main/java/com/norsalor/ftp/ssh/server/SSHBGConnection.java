package com.norsalor.ftp.ssh.server;

import com.norsalor.bridgegate.data.Tuple2;
import com.norsalor.util.Utils;

import java.io.IOException;
import java.util.List;

/**
 * Asks the BridgeGate server about SSH users.
 */
public class SSHBGConnection {

    public static SSHBGConnection apply() {
        return new SSHBGConnection();
    }

    /**
     * The user's home folder (what the user's file system mounts) and the account it belongs to.
     */
    public Tuple2<String, String> getFTPInfo(String username) throws IOException {
        List<String> answer = Utils.askBridgeGateServer("_FTPINFO", username);
        // The answer must hold the home folder first and the account second. Fewer than two
        // elements fails with IOException; extra elements are ignored.
        if (answer.size() < 2) {
            throw new IOException("BridgeGate server knows no home folder for " + username);
        }
        return new Tuple2<>(answer.get(0), answer.get(1));
    }
}
