/*
 * Starts the SSH/SFTP server once through SSHDaemon.main and checks logins, transfers, exec and
 * shell commands, firewall reloads, config reloads and algorithm limits with Apache MINA's SSH
 * client. start() writes a users file, an empty rules file and a bridgegate.xml that points at a
 * stub server and sets a free port, a removed cipher and a security level. Tests read the stub's
 * printed lines through await, which polls because the server reports after the client's reply.
 * Tests that change the rules file or bridgegate.xml put it back and reload it in finally, because
 * the server, the stub and the client are shared by all the tests.
 */
package com.norsalor.ftp.ssh.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsalor.bridgegate.firewall.FirewallController;
import com.norsalor.bridgegate.stub.BridgeGateServerStub;
import com.norsalor.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.time.Duration;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Predicate;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.scp.client.ScpClientCreator;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SSH/SFTP server as SSHDaemon.main starts it, against the BridgeGate server stand-in, with MINA's client.
 */
class SSHDaemonTest {
    /**
     * Static, so one folder serves the whole class; users, rules, accounts and keys all live under
     * it.
     */
    @TempDir
    static Path dir;
    /**
     * Set to ACCOUNT_ROOT_DIR/acme/demo, the home given to both users in users.txt.
     */
    static Path home;
    static Path rules;
    static BridgeGateServerStub bg;
    static String xml;
    static int port;
    static SshClient client;

    @BeforeAll
    static void start() throws Exception {
        int bgPort = freePort();
        port = freePort();
        home = dir.resolve("accounts/acme/demo");
        Files.createDirectories(dir.resolve("FTPServer/SFTPServer"));
        Files.writeString(dir.resolve("FTPServer/SFTPServer/log4j2.properties"), "rootLogger.level = off\n");
        // Each line reads user:password:three flags:home:account. nossh differs from demo only in
        // its third flag, and it is expected to be refused.
        Path users = Files.writeString(dir.resolve("users.txt"), "demo:pw:true:true:true:" + home + ":acme\n"
                + "nossh:pw:true:true:false:" + home + ":acme\n");
        // Starts empty; rfwrAppliesNewDenyRules writes a rule into it and empties it again.
        rules = Files.writeString(dir.resolve("rules.txt"), "");
        bg = BridgeGateServerStub.start(bgPort, users, rules);
        // REMOVE_CIPHERS and SECURITY_LEVEL are checked by removedCipherAndWeakMacsCannotBeChosen;
        // the SERVER_URL host and port are rewritten by rbgcMakesTheNextLoginUseTheEditedSettings.
        xml = "<bridgegate><SERVER_URL>http://localhost:" + bgPort + "</SERVER_URL><ACCOUNT_ROOT_DIR>" + dir
                + "/accounts</ACCOUNT_ROOT_DIR><SERVER_PORT>" + port + "</SERVER_PORT><ALIAS_NAME>test1</ALIAS_NAME>"
                + "<REMOVE_CIPHERS>aes128-ctr</REMOVE_CIPHERS><SECURITY_LEVEL>STRONG</SECURITY_LEVEL>"
                + "<SHOW_FTP_MGMT>true</SHOW_FTP_MGMT></bridgegate>";
        Files.writeString(Path.of("bridgegate.xml"), xml);
        SSHDaemon.main(new String[0]);
        client = SshClient.setUpDefaultClient();
        // Any host key is accepted, so no known-hosts file is needed.
        client.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
        client.start();
    }

    @AfterAll
    static void stop() throws Exception {
        client.stop();
        bg.stop();
        Files.deleteIfExists(Path.of("bridgegate.xml"));
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static ClientSession login(SshClient c, String user, String password) throws Exception {
        ClientSession session = c.connect(user, "localhost", port).verify(Duration.ofSeconds(10)).getSession();
        session.addPasswordIdentity(password);
        session.auth().verify(Duration.ofSeconds(10));
        return session;
    }

    static String exec(ClientSession session, String command) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ChannelExec channel = session.createExecChannel(command)) {
            channel.setOut(out);
            channel.open().verify(Duration.ofSeconds(10));
            // The output is read only after the channel has closed, so it holds the command's
            // complete output.
            channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), Duration.ofSeconds(10));
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Waits for up to tenthsOfASecond × 100 ms but asserts nothing; for example, 200 gives 20 s
     * and 900 gives 90 s. Callers check the result themselves.
     */
    static void await(Predicate<String> line, int tenthsOfASecond) throws InterruptedException {
        for (int i = 0; i < tenthsOfASecond && bg.printed.stream().noneMatch(line); i++) {
            Thread.sleep(100);
        }
    }

    static void await(String text) throws InterruptedException {
        await(l -> l.contains(text), 200);
        // Fails with the full list of printed lines.
        assertTrue(bg.printed.stream().anyMatch(l -> l.contains(text)), text + " not in " + bg.printed);
    }

    @Test
    void sftpTransfersAreLoggedAndUploadsRunTheWorkflow() throws Exception {
        try (ClientSession session = login(client, "demo", "pw");
                SftpClient sftp = SftpClientFactory.instance().createSftpClient(session)) {
            try (OutputStream out = sftp.write("/in.txt")) {
                out.write("hello".getBytes());
            }
            // 5 bytes is the length of "hello".
            await("_RTP workflow of account acme on in.txt (5 bytes)");
            try (InputStream in = sftp.read("/in.txt")) {
                assertEquals("hello", new String(in.readAllBytes()));
            }
            sftp.rename("/in.txt", "/moved.txt");
            sftp.remove("/moved.txt");
        }
        // History lines read "user | action | account | file".
        for (String action : List.of("UPLOAD | acme | in.txt", "DOWNLOAD | acme | in.txt",
                "RENAME | acme | moved.txt", "DELETE | acme | moved.txt")) {
            await("_HISTORY demo | " + action);
        }
        assertTrue(Files.notExists(home.resolve("moved.txt")));
    }

    @Test
    void wrongPasswordRootAndUsersWithoutSshAreRefused() {
        assertThrows(Exception.class, () -> login(client, "demo", "wrong"));
        assertThrows(Exception.class, () -> login(client, "root", "pw"));
        assertThrows(Exception.class, () -> login(client, "nossh", "pw"));
    }

    @Test
    void authorizedKeyLogsInAndScpCopiesBothWays() throws Exception {
        KeyPair key = KeyUtils.generateKeyPair("ssh-rsa", 2048);
        Files.createDirectories(home.resolve(".ssh"));
        Files.writeString(home.resolve(".ssh/authorized_keys"), PublicKeyEntry.toString(key.getPublic()) + "\n");
        Path local = Files.writeString(dir.resolve("up.txt"), "scp data");
        try (ClientSession session = client.connect("demo", "localhost", port).verify(Duration.ofSeconds(10))
                .getSession()) {
            session.addPublicKeyIdentity(key);
            session.auth().verify(Duration.ofSeconds(10));
            // "/" on the client side maps to the user's home, so the file is read back from
            // home.resolve("up.txt").
            ScpClientCreator.instance().createScpClient(session).upload(local, "/up.txt");
            assertEquals("scp data", Files.readString(home.resolve("up.txt")));
            byte[] down = ScpClientCreator.instance().createScpClient(session).downloadBytes("/up.txt");
            assertEquals("scp data", new String(down));
        }
        await("_HISTORY demo | UPLOAD | acme | up.txt");
    }

    @Test
    void commandsAndShell() throws Exception {
        Files.createDirectories(home);
        Files.writeString(home.resolve("data.csv"), "a,b");
        try (ClientSession session = login(client, "demo", "pw")) {
            assertTrue(exec(session, "help").contains("pw <file>"));
            assertTrue(exec(session, "pw").contains("usage: pw <file>"));
            assertTrue(exec(session, "pw data.csv").contains("workflow queued for data.csv"));
            // 3 bytes is the length of "a,b".
            await("_RTP workflow of account acme on data.csv (3 bytes)");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ChannelShell shell = session.createShellChannel()) {
                // The shell gets "help" and then "exit"; the help text is expected to list rfwr.
                shell.setIn(new ByteArrayInputStream("help\nexit\n".getBytes()));
                shell.setOut(out);
                shell.open().verify(Duration.ofSeconds(10));
                shell.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), Duration.ofSeconds(10));
            }
            assertTrue(out.toString().contains("rfwr"), out.toString());
        }
    }

    @Test
    void rfwrAppliesNewDenyRules() throws Exception {
        try (ClientSession session = login(client, "demo", "pw")) {
            // 127.0.0.* matches the local client's address, so once the rules are loaded the next
            // login should fail.
            Files.writeString(rules, "DENY 127.0.0.*\n");
            exec(session, "rfwr");
            await("_FWR [DENY 127.0.0.*]");
            // Leaves half a second between the log line and the login that is expected to be
            // refused.
            Thread.sleep(500);
            assertThrows(Exception.class, () -> login(client, "demo", "pw"));
        } finally {
            Files.writeString(rules, "");
            // Empties the rules and reloads them, so that later logins, starting with the one
            // below, get through again.
            FirewallController.loadFirewallRules(false);
        }
        login(client, "demo", "pw").close();
    }

    @Test
    void rbgcMakesTheNextLoginUseTheEditedSettings() throws Exception {
        Path otherUsers = Files.writeString(dir.resolve("other.txt"), "other:pw2:true:true:true:" + home + ":acme\n");
        int otherPort = freePort();
        BridgeGateServerStub other = BridgeGateServerStub.start(otherPort, otherUsers, null);
        try (ClientSession session = login(client, "demo", "pw")) {
            // Only SERVER_URL holds "localhost:<port>", so only the server URL moves to the second
            // stub; SERVER_PORT keeps the SSH port.
            Files.writeString(Path.of("bridgegate.xml"), xml.replaceAll("localhost:\\d+", "localhost:" + otherPort));
            exec(session, "rbgc");
            Thread.sleep(1000);
            // The user other exists only in the second stub's users file, so this login works only
            // if rbgc made the server use the edited file.
            login(client, "other", "pw2").close();
        } finally {
            Files.writeString(Path.of("bridgegate.xml"), xml);
            // Reloads the restored file so later tests use the first stub again.
            Utils.loadBGxml();
            other.stop();
        }
    }

    @Test
    void removedCipherAndWeakMacsCannotBeChosen() {
        // Each of the three clients offers a single algorithm that the server is expected to
        // refuse: the removed aes128-ctr cipher, hmac-sha1 as the MAC, or the ssh-rsa signature.
        SshClient aes128 = SshClient.setUpDefaultClient();
        aes128.setCipherFactories(List.of(BuiltinCiphers.aes128ctr));
        SshClient sha1 = SshClient.setUpDefaultClient();
        sha1.setCipherFactories(List.of(BuiltinCiphers.aes256ctr));
        sha1.setMacFactories(List.of(BuiltinMacs.hmacsha1));
        SshClient sshRsa = SshClient.setUpDefaultClient();
        sshRsa.setSignatureFactories(List.of(BuiltinSignatures.rsa));
        for (SshClient c : List.of(aes128, sha1, sshRsa)) {
            c.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
            c.start();
            assertThrows(Exception.class, () -> login(c, "demo", "pw"));
            c.stop();
        }
    }

    @Test
    void sshStatsReachTheClusterOnTheScheduledRefresh() throws Exception {
        try (ClientSession session = login(client, "demo", "pw");
                SftpClient sftp = SftpClientFactory.instance().createSftpClient(session)) {
            try (OutputStream out = sftp.write("/stats.txt")) {
                out.write("12345".getBytes());
            }
        }
        // A line counts only once the upload shows in the stats, so lines sent before the upload
        // are skipped.
        Predicate<String> counted = l -> l.startsWith("_SSH_STATS") && !l.contains("files up 0");
        // 900 tenths gives up to 90 s for the scheduled refresh.
        await(counted, 900);
        assertTrue(bg.printed.stream().anyMatch(counted.and(l -> !l.contains("logins ok 0")
                && !l.contains("bytes received 0"))), bg.printed.toString());
    }
}
