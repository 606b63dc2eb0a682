package com.norsalor.bridgegate.firewall;

import com.norsalor.util.Utils;

import java.io.IOException;
import java.util.List;

/**
 * The firewall (IP policy) rules fetched from the BridgeGate server, one "ALLOW|DENY pattern" a rule, where the
 * pattern is an address, or a prefix ending in '*'. The first rule that matches an address decides; none allows it.
 */
public class FirewallController {
    /**
     * Shared by all instances. Null until the first successful fetch, and a failed fetch keeps the
     * rules already held.
     */
    private static volatile List<String> rules;

    public FirewallController() {
        loadFirewallRules(true);
    }

    /**
     * Fetches the rules from the server and keeps them; onlyIfNotLoaded skips the fetch once rules are kept.
     */
    public static synchronized void loadFirewallRules(boolean onlyIfNotLoaded) {
        if (onlyIfNotLoaded && rules != null) {
            return;
        }
        try {
            rules = Utils.askBridgeGateServer("_FWR");
        } catch (IOException e) {
            System.out.println("Firewall rules not loaded: " + e.getMessage());
        }
    }

    public boolean isAllowed(String address) {
        List<String> current = rules;
        if (current != null) {
            for (String rule : current) {
                String[] parts = rule.trim().split("\\s+");
                if (parts.length == 2 && matches(parts[1], address)) {
                    // Any action word other than DENY, in any case, allows.
                    return !"DENY".equalsIgnoreCase(parts[0]);
                }
            }
        }
        return true;
    }

    private static boolean matches(String pattern, String address) {
        return pattern.endsWith("*") ? address.startsWith(pattern.substring(0, pattern.length() - 1))
                : pattern.equals(address);
    }
}
