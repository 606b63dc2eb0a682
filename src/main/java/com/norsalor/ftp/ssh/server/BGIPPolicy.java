/*
 * Decides for each incoming SSH connection whether its address may connect by asking the firewall
 * controller of the BridgeGate controller, and logs each refusal.
 */
package com.norsalor.ftp.ssh.server;

import com.maverick.sshd.IPPolicy;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.util.log.Log;

import java.net.InetAddress;

/**
 * Refuses a connection whose address the firewall rules deny.
 */
public class BGIPPolicy extends IPPolicy {

    @Override
    public boolean checkConnection(InetAddress remoteAddress) {
        boolean allowed = BridgeGateController.getInstance().getFirewallController()
                .isAllowed(remoteAddress.getHostAddress());
        if (!allowed) {
            Log.info(getClass(), "Connection refused by the firewall rules: " + remoteAddress.getHostAddress());
        }
        return allowed;
    }
}
