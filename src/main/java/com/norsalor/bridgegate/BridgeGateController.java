/*
 * Loads host settings from an XML file into one shared controller and hands them to the rest of
 * the program. getInstance creates the controller on first use and fills it through loadSettings.
 * loadSettings parses the root element's child elements into name/text pairs, then copies each
 * known name into a field, falling back to a fixed default or, for a few settings, to the field's
 * current value. refreshBridgeGateController can re-run that load and the firewall rule fetch
 * later. getFirewallController creates its FirewallController only when first asked.
 */
package com.norsalor.bridgegate;

import com.norsalor.bridgegate.firewall.FirewallController;

import java.io.File;
import java.net.InetAddress;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the settings read from bridgegate.xml in the working directory, one element per setting.
 */
public class BridgeGateController {
    /**
     * Relative, so it resolves against the working directory: the file read depends on where the
     * process was started.
     */
    private static final String SETTINGS_FILE = "bridgegate.xml";
    private static BridgeGateController instance;
    /**
     * Volatile so a change made through setServerActive is seen by other threads without taking a
     * lock.
     */
    private static volatile boolean serverActive = true;

    public String serverUrl = "";
    /**
     * Kept as text; loadSettings copies SERVER_PORT without checking that it is numeric.
     */
    public String ftpSSHServerPort = "22";
    public String ftpSSHServerRSAHostKey = "";
    public String ftpSSHServerRSAHostKeyPassword = "";
    public String ftpSSHServerDSAHostKey = "";
    public String ftpSSHServerDSAHostKeyPassword = "";
    public String ftpSSHVirtualHomeDir = "/";
    /**
     * Empty arrays, never null, when the matching setting is absent or blank; see list.
     */
    public String[] removeCipherList = new String[0];
    public String[] removeKeyExchangeList = new String[0];
    public String[] removeMACAlgorithmsList = new String[0];
    public boolean isShowFTPMgmt = false;
    public String AS2ServerIP = "127.0.0.1";

    /**
     * On a reload, accountRootDir keeps its previous value when ACCOUNT_ROOT_DIR is absent, while
     * the other private settings go back to their fixed defaults.
     */
    private String accountRootDir = "accounts";
    private String ftpSSHSecurityLevel = "";
    private String aliasName = "";
    private int ftpSSHMaxConnections = 0;
    private int ftpSSHMaxConnectionsPerUser = 0;
    private int ftpMgmtRefreshRate = 10;
    private FirewallController firewallController;

    /**
     * Private, so the only instance is the one getInstance creates.
     */
    private BridgeGateController() {
    }

    /**
     * Synchronized so concurrent first callers create and load exactly one instance; when the load
     * fails, the instance is still kept with its field defaults and later calls do not retry.
     */
    public static synchronized BridgeGateController getInstance() {
        if (instance == null) {
            instance = new BridgeGateController();
            instance.loadSettings();
        }
        return instance;
    }

    public static void setServerActive(boolean active) {
        serverActive = active;
    }

    /**
     * Re-reads bridgegate.xml into this controller; false when it is missing or unreadable.
     */
    public synchronized boolean loadSettings() {
        File file = new File(SETTINGS_FILE);
        // A missing file returns false before any field changes, so a first load without the file
        // keeps the declared defaults.
        if (!file.isFile()) {
            return false;
        }
        Properties p = new Properties();
        try {
            // Only direct children of the root element are read, and a nested element contributes
            // all of its text trimmed; a repeated element name keeps the text of the last one.
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                    .getDocumentElement().getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node n = nodes.item(i);
                if (n instanceof Element) {
                    p.setProperty(n.getNodeName(), n.getTextContent().trim());
                }
            }
        } catch (Exception e) {
            // A parse error returns before any field is assigned, so the previous values stay.
            return false;
        }
        // SERVER_URL, SERVER_PORT, AS2_SERVER_IP and ACCOUNT_ROOT_DIR default to the current
        // value, so dropping the element keeps what an earlier load set; host keys, passwords,
        // home dir, security level and alias reset to fixed defaults instead.
        serverUrl = p.getProperty("SERVER_URL", serverUrl);
        ftpSSHServerPort = p.getProperty("SERVER_PORT", ftpSSHServerPort);
        ftpSSHServerRSAHostKey = p.getProperty("RSA_HOST_KEY", "");
        ftpSSHServerRSAHostKeyPassword = p.getProperty("RSA_HOST_KEY_PASSWORD", "");
        ftpSSHServerDSAHostKey = p.getProperty("DSA_HOST_KEY", "");
        ftpSSHServerDSAHostKeyPassword = p.getProperty("DSA_HOST_KEY_PASSWORD", "");
        ftpSSHVirtualHomeDir = p.getProperty("VIRTUAL_HOME_DIR", "/");
        removeCipherList = list(p.getProperty("REMOVE_CIPHERS"));
        removeKeyExchangeList = list(p.getProperty("REMOVE_KEY_ALGORITHMS"));
        removeMACAlgorithmsList = list(p.getProperty("REMOVE_MAC_ALGORITHMS"));
        // Boolean.parseBoolean gives true only for "true" in any case, so "yes" or "1" give false.
        isShowFTPMgmt = Boolean.parseBoolean(p.getProperty("SHOW_FTP_MGMT", "false"));
        AS2ServerIP = p.getProperty("AS2_SERVER_IP", AS2ServerIP);
        accountRootDir = p.getProperty("ACCOUNT_ROOT_DIR", accountRootDir);
        ftpSSHSecurityLevel = p.getProperty("SECURITY_LEVEL", "");
        aliasName = p.getProperty("ALIAS_NAME", "");
        // Integer.parseInt throws NumberFormatException on a non-numeric or empty element; nothing
        // here catches it, so the exception leaves the method after the fields above are already
        // assigned.
        ftpSSHMaxConnections = Integer.parseInt(p.getProperty("MAX_CONNECTIONS", "0"));
        ftpSSHMaxConnectionsPerUser = Integer.parseInt(p.getProperty("MAX_CONNECTIONS_PER_USER", "0"));
        ftpMgmtRefreshRate = Integer.parseInt(p.getProperty("FTP_MGMT_REFRESH_RATE", "10"));
        return true;
    }

    private static String[] list(String value) {
        // Splits on commas without trimming the parts: "a,b" gives [a, b] and "a, b" gives [a, "
        // b"]; null or whitespace only gives an empty array.
        return value == null || value.isBlank() ? new String[0] : value.split(",");
    }

    /**
     * Re-reads bridgegate.xml when reloadSettings is set, and fetches the firewall rules again when reloadFirewall is.
     */
    public void refreshBridgeGateController(boolean reloadFirewall, boolean reloadSettings) {
        // Settings load before the firewall rules; the false result of loadSettings is not
        // checked.
        if (reloadSettings) {
            loadSettings();
        }
        if (reloadFirewall) {
            // false forces a fresh fetch even when rules are already held; the FirewallController
            // constructor passes true and fetches only when none are held.
            FirewallController.loadFirewallRules(false);
        }
    }

    /**
     * Created on first request, under the instance lock; its constructor fetches the firewall
     * rules only when none are held yet.
     */
    public synchronized FirewallController getFirewallController() {
        if (firewallController == null) {
            firewallController = new FirewallController();
        }
        return firewallController;
    }

    /**
     * The alias of this host: ALIAS_NAME, or the host name when none is set.
     */
    public static String getHostNameAlias() {
        // Goes through getInstance, so the first call also loads bridgegate.xml.
        return getInstance().getAliasName();
    }

    public String getAliasName() {
        // An empty alias is resolved again on every call rather than cached; if the local host
        // lookup fails, the result is "localhost".
        if (aliasName.isEmpty()) {
            try {
                return InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                return "localhost";
            }
        }
        return aliasName;
    }

    public String getAccountRootDir() {
        return accountRootDir;
    }

    public String getFtpSSHSecurityLevel() {
        return ftpSSHSecurityLevel;
    }

    public int getFtpSSHMaxConnections() {
        return ftpSSHMaxConnections;
    }

    public int getFtpSSHMaxConnectionsPerUser() {
        return ftpSSHMaxConnectionsPerUser;
    }

    public int getFtpMgmtRefreshRate() {
        return ftpMgmtRefreshRate;
    }
}
