/*
 * Talks to the BridgeGate server's cluster by passing Utils.askBridgeGateServer a command such as
 * _JOIN followed by its arguments, and takes the first element of the answer where one answer is
 * expected. The joined cluster is cached in a static field under the class lock. getCluster fills
 * it on the first successful join and leaveCluster clears it, so a join after a leave asks the
 * server again. Each request blocks the caller; the futures returned are already complete or
 * already failed.
 */
package com.norsalor.bridgegate;

import com.norsalor.bridgegate.cluster.ClusterType;
import com.norsalor.bridgegate.clustering.ftp.FtpStats;
import com.norsalor.bridgegate.data.CloudFileHistory;
import com.norsalor.util.Utils;
import com.norsalor.util.log.Log;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * The client of the BridgeGate server's cluster.
 */
public class SystemManager {
    /**
     * Public and mutable; getCluster and leaveCluster send its name, so set it before the first
     * join.
     */
    public static ClusterType clusterType = ClusterType.CLIENT;
    /**
     * Null until a join succeeds, and null again after leaveCluster.
     */
    private static String cluster;

    /**
     * Joins the BridgeGate server's cluster as clusterType, once; the cluster joined, or null while the server can't
     * be reached.
     */
    public static synchronized String getCluster() {
        if (cluster == null) {
            try {
                // An empty answer makes get(0) throw IndexOutOfBoundsException, which is handled
                // like an unreachable server: null is returned and the next call tries again.
                cluster = Utils.askBridgeGateServer("_JOIN", clusterType.name(),
                        BridgeGateController.getHostNameAlias()).get(0);
            } catch (IOException | IndexOutOfBoundsException e) {
                return null;
            }
        }
        return cluster;
    }

    public static synchronized void leaveCluster() throws IOException {
        // Does nothing when not joined; cluster is cleared only after the request returns, so a
        // failed leave throws IOException and keeps the cluster.
        if (cluster != null) {
            Utils.askBridgeGateServer("_LEAVE", clusterType.name(), BridgeGateController.getHostNameAlias());
            cluster = null;
        }
    }

    /**
     * Sends a file-history row to the server; the future holds its answer.
     */
    public static Future<String> logCloudFileHistory(CloudFileHistory row, String user) {
        try {
            // The request runs on the calling thread and the returned future is already complete;
            // an IOException leaves as UncheckedIOException, not as a failed future.
            return CompletableFuture.completedFuture(Utils.askBridgeGateServer("_HISTORY", user, row.action,
                    row.getAccount(), row.fileName, row.getFullFileDirectory(), row.ip, row.time, row.renamedFrom)
                    .get(0));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void updateSshStats(FtpStats stats) {
        try {
            // Sends the stats under their ipAddressKey; an IOException is only logged at debug
            // level and not passed to the caller.
            Utils.askBridgeGateServer("_SSH_STATS", stats.getIpAddressKey(), Utils.serialize(stats));
        } catch (IOException e) {
            Log.debug(SystemManager.class, "SSH stats not sent: " + e.getMessage());
        }
    }

    /**
     * The SSH stats the server holds, by the key of the server that sent them.
     */
    public static Future<Map<String, FtpStats>> getSshStats(String key) {
        Map<String, FtpStats> stats = new HashMap<>();
        try {
            List<String> answer = Utils.askBridgeGateServer("_GET_SSH_STATS", key);
            // The answer alternates key and serialized stats: [k1, s1, k2, s2] gives two entries,
            // an odd trailing element is dropped, and a repeated key keeps the later stats.
            for (int i = 0; i + 1 < answer.size(); i += 2) {
                stats.put(answer.get(i), (FtpStats) Utils.deserialize(answer.get(i + 1)));
            }
            return CompletableFuture.completedFuture(stats);
        } catch (IOException | ClassNotFoundException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /**
     * Looks up the local host on each call; throws UnknownHostException when that lookup fails.
     */
    public static String getLocalIPAddress() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostAddress();
    }

    public static String getLocalHostName() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostName();
    }
}
