/*
 * Runs the FTP server's command-line jobs through ftpd.main and checks them with an Apache Commons
 * Net client on port 21 and with the stub server's record of lines. The stub and the
 * bridgegate.xml that names its URL are set up once for the class. Each test gets a fresh temp
 * root and its own capture of System.out, and it then creates users with -u or -a or imports
 * users.dat before starting the server with -d or with no arguments. cleanUp stops the running
 * server and deletes the files the server leaves in the working directory, so tests do not see
 * each other's users.
 */
package com.norsalor.ftp.server;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.norsalor.bridgegate.stub.BridgeGateServerStub;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.*;
import java.net.ServerSocket;
import java.nio.file.*;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;
import java.util.function.Supplier;
import org.apache.commons.net.ftp.FTPClient;
import org.junit.jupiter.api.*;

/** ftpd's jobs through ftpd.main, with the BridgeGate stand-in and an FTP client on port 21. */
class FtpdTest {
    /**
     * Shared by every test; started once in startStandIn and stopped in stopStandIn.
     */
    static BridgeGateServerStub stub;
    /**
     * Relative path, so the file lands in the working directory; its SERVER_URL carries the stub's
     * port.
     */
    static final Path XML = Path.of("bridgegate.xml");
    /**
     * JUnit makes a new instance per test, so each test starts with an empty buffer.
     */
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Taken before capture() swaps System.out, so it is the real console that cleanUp restores.
     */
    final PrintStream console = System.out;
    Path root;

    @BeforeAll
    static void startStandIn() throws IOException {
        int port;
        // Binding to port 0 lets the system pick a free port, and closing the socket releases it
        // for the stub.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        // No users file and no rules file, unlike SSHDaemonTest, which passes both.
        stub = BridgeGateServerStub.start(port, null, null);
        Files.writeString(XML, "<bridgegate><SERVER_URL>http://localhost:" + port + "</SERVER_URL></bridgegate>");
    }

    @AfterAll
    static void stopStandIn() throws IOException {
        stub.stop();
        Files.delete(XML);
    }

    @BeforeEach
    void capture() throws IOException {
        root = Files.createTempDirectory("ftproot");
        // Autoflush is on, so each println reaches the buffer at once and eventually() can see it.
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    void cleanUp() throws IOException {
        // Stops the server a test left running, if there is one, before the next test starts
        // another.
        if (BGFTPD.running != null) BGFTPD.running.stop();
        System.setOut(console);
        // Replays what the test printed, so it still shows in the build log.
        console.print(out);
        // Reverse order deletes children before their parents: root/a.txt sorts after root, so it
        // comes first once the order is reversed.
        for (String f : new String[] {"paths.txt", "users.dat", "bob", "admin", "carol", root.toString()})
            if (Files.exists(Path.of(f)))
                try (var all = Files.walk(Path.of(f))) { all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); }
    }

    @Test
    void helpIsPrintedOnceTheClusterIsJoined() {
        ftpd.main(new String[] {"-?"});
        assertTrue(out.toString().contains("-d : (NO GUI)"), out.toString());
        assertTrue(stub.printed.stream().anyMatch(l -> l.contains("_JOIN")), stub.printed.toString());
    }

    @Test
    void userMadeWithUListsUploadsAndDownloads() throws Exception {
        // The arguments are user, password, home folder with a trailing slash, and rights; with
        // "rvw" the steps below can upload, list and download.
        ftpd.main(new String[] {"-u", "bob", "secret", root + "/", "rvw"});
        ftpd.main(new String[] {"-d"});
        FTPClient c = ftp("bob", "secret");
        assertTrue(c.storeFile("up.txt", new ByteArrayInputStream("hello".getBytes())));
        assertEquals("hello", Files.readString(root.resolve("up.txt")));
        assertEquals("up.txt", c.listFiles()[0].getName());
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        assertTrue(c.retrieveFile("up.txt", got));
        assertEquals("hello", got.toString());
        c.disconnect();
        // The log lines may come after the client's reply, so they are polled rather than read
        // once.
        eventually(out::toString, "LOGIN bob", "UPLOAD bob up.txt", "DOWNLOAD bob up.txt");
    }

    @Test
    void adminMadeWithAHasEveryRight() throws Exception {
        Files.writeString(root.resolve("old.txt"), "x");
        ftpd.main(new String[] {"-a", "admin", "pw"});
        ftpd.main(new String[] {"-d"});
        FTPClient c = ftp("admin", "pw");
        assertTrue(c.changeWorkingDirectory(root.toString()));
        assertEquals(350, c.sendCommand("REST", "0"));
        assertTrue(c.makeDirectory("dir"));
        assertTrue(c.rename("dir", "dir2"));
        assertTrue(c.removeDirectory("dir2"));
        assertTrue(c.deleteFile("old.txt"));
        assertFalse(Files.exists(root.resolve("old.txt")));
        c.disconnect();
    }

    @Test
    void usersDatIsImportedAtStart() throws Exception {
        Files.writeString(root.resolve("c.txt"), "carol's");
        // tvxGIK is "abc123" scrambled by converter.encode_pass
        Files.writeString(Path.of("users.dat"),
                "*US:carol:\r\n*P:tvxGIK:\r\n*RD:" + root + "/::\r\n*SA:rv*EA:\r\n*R:2:P:\r\n*BS:3000000000:\r\n"
                        + "*TRS:A8:00,17:00*TRE:\r\n*UE:\r\n");
        ftpd.main(new String[] {"-d"});
        Properties carol = BGFTPD.running.new user_manager().load("carol");
        // 3000000000 is above the int maximum of 2147483647, so the import has to keep it intact
        // as text.
        assertEquals("3000000000", carol.getProperty("user_bytes_sent"));
        assertEquals("A8:00,17:00", carol.getProperty("time_restrictions"));
        assertEquals("a b!", new converter().decode_pass(new converter().encode_pass("a b!")));
        FTPClient c = ftp("carol", "abc123");
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        assertTrue(c.retrieveFile("c.txt", got));
        assertEquals("carol's", got.toString());
        // The rights carol gets from users.dat let her download but not store.
        assertFalse(c.storeFile("new.txt", new ByteArrayInputStream(new byte[1])));
        c.disconnect();
    }

    @Test
    void usersFolderIsTheOneInPathsTxt() throws Exception {
        Path users = Files.createDirectory(root.resolve("users"));
        // The folder follows -d with no space, for example "-d/tmp/ftproot123/users", and it is
        // expected back verbatim in paths.txt.
        ftpd.main(new String[] {"-d" + users});
        ftpd.main(new String[] {"-u", "bob", "secret", root + "/"});
        assertEquals(users.toString(), Files.readString(Path.of("paths.txt")));
        assertTrue(Files.exists(users.resolve("bob/0.XML")));
        ftp("bob", "secret").disconnect();
    }

    @Test
    void windowListsTheLogins() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the window needs a display (xvfb-run)");
        ftpd.main(new String[] {"-u", "bob", "secret", root + "/"});
        ftpd.main(new String[0]);
        // get() throws if no BGFTPGUI frame was opened.
        BGFTPGUI gui = (BGFTPGUI) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof BGFTPGUI).findFirst().get();
        try {
            ftp("bob", "secret").disconnect();
            eventually(gui.lines::toString, "LOGIN bob from");
        } finally {
            // Disposes of the window even when the wait fails, so no frame outlives the test.
            gui.dispose();
        }
    }

    @Test
    void eachCommandNeedsItsLetterAndLoginsTheRightPassword() throws Exception {
        // An empty rights string, so every command below is expected to get 550.
        ftpd.main(new String[] {"-u", "bob", "secret", root + "/", ""});
        ftpd.main(new String[] {"-d"});
        FTPClient wrong = client();
        assertFalse(wrong.login("bob", "wrong"));
        wrong.disconnect();
        FTPClient c = ftp("bob", "secret");
        for (String command : new String[] {"RETR f", "STOR f", "LIST", "DELE f", "REST 0", "RNFR f", "MKD d", "RMD d"}) {
            String[] part = command.split(" ");
            // Commands with no argument, such as LIST, split into one part and are sent with a
            // null argument.
            assertEquals(550, c.sendCommand(part[0], part.length > 1 ? part[1] : null), command);
        }
        c.disconnect();
        eventually(out::toString, "LOGIN REFUSED bob");
    }

    static FTPClient client() throws IOException {
        FTPClient c = new FTPClient();
        c.connect("localhost", 21);
        // In passive mode the client opens the data connections itself.
        c.enterLocalPassiveMode();
        return c;
    }

    static FTPClient ftp(String user, String pass) throws IOException {
        FTPClient c = client();
        assertTrue(c.login(user, pass), user + " logs in");
        return c;
    }

    /** Lines come after the client's reply: wait up to 5 s for them. */
    static void eventually(Supplier<String> text, String... lines) throws InterruptedException {
        // text.get() is read again on every pass, and the loop stops early once all the lines are
        // present.
        for (int i = 0; i < 50 && !Arrays.stream(lines).allMatch(text.get()::contains); i++)
            Thread.sleep(100);
        // Reports the first missing line together with the whole text.
        for (String line : lines)
            assertTrue(text.get().contains(line), line + " in " + text.get());
    }
}
