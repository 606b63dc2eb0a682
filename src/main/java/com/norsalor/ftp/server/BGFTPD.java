/*
 * Runs an FTP server on port 21 on Apache FtpServer. The constructor wires a listener, a file
 * system that creates missing home folders, user_manager and the rules ftplet, then starts
 * listening and records itself in running. user_manager reads a user's 0.XML through common on
 * each lookup, so edits to those files apply from the next login without a restart. It grants
 * FtpServer's write permission to every user, and rules then refuses each command whose NEEDS
 * letter is absent from that user's permissions. rules reports logins and completed transfers
 * through say, which prints each line and also hands it to the optional listener.
 */
package com.norsalor.ftp.server;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.function.Consumer;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * The FTP server (ftpd -d): Apache FtpServer on port 21, users from
 * &lt;users folder&gt;/&lt;name&gt;/0.XML, permission letters enforced per command.
 * Creates no window; the window (BGFTPGUI) starts it with a listener for its lines.
 */
public class BGFTPD {
	/**
	 * Also used by common.service_name to name services when no port is given.
	 */
	static final int PORT = 21;

	// command -> the permission letter it needs
	static final Map<String, Character> NEEDS = Map.ofEntries(
			Map.entry("RETR", 'r'),
			Map.entry("STOR", 'w'), Map.entry("STOU", 'w'), Map.entry("APPE", 'w'),
			Map.entry("LIST", 'v'), Map.entry("NLST", 'v'), Map.entry("MLSD", 'v'), Map.entry("MLST", 'v'),
			Map.entry("DELE", 'd'),
			Map.entry("REST", 'x'),
			Map.entry("RNFR", 'n'), Map.entry("RNTO", 'n'),
			Map.entry("MKD", 'k'), Map.entry("XMKD", 'k'),
			Map.entry("RMD", 'm'), Map.entry("XRMD", 'm'));

	/** The server started last; the window and tests stop it through this. */
	static volatile BGFTPD running;

	final FtpServer server;
	final Consumer<String> listener;
	/**
	 * Built with false; the users folder and every user file path come from here.
	 */
	final common common = new common(false);

	public BGFTPD() {
		// No listener: lines go to standard output only.
		this(null);
	}

	/** listener, when not null, gets each line printed (login, refused login, upload, download). */
	BGFTPD(Consumer<String> listener) {
		this.listener = listener;
		// The import runs before the server is built, so imported users can log in from the first
		// connection; users.dat is looked for in the working directory.
		if (Files.isRegularFile(Path.of("users.dat")))
			import_users();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener_factory = new ListenerFactory();
		listener_factory.setPort(PORT);
		factory.addListener("default", listener_factory.createListener());
		ConnectionConfigFactory connection = new ConnectionConfigFactory();
		// Anonymous logins are refused by the connection settings, before user_manager is asked.
		connection.setAnonymousLoginEnabled(false);
		factory.setConnectionConfig(connection.createConnectionConfig());
		NativeFileSystemFactory file_system = new NativeFileSystemFactory();
		// Creates a user's root_dir at login when it does not exist yet.
		file_system.setCreateHome(true);
		factory.setFileSystem(file_system);
		factory.setUserManager(new user_manager());
		// A mutable HashMap rather than Map.of alone, because clearing an immutable map on stop
		// would throw UnsupportedOperationException.
		factory.setFtplets(new HashMap<>(Map.of("bgftpd", new rules()))); // FtpServer clears it on stop
		server = factory.createServer();
		// Registers ftpd::shutdown to run at JVM exit; each server constructed adds one more hook.
		Runtime.getRuntime().addShutdownHook(new Thread(ftpd::shutdown));
		try {
			server.start();
		} catch (FtpException | RuntimeException e) { // a busy port comes as FtpServerConfigurationException
			// Turns any start failure into one unchecked exception whose message names the port;
			// running stays unchanged in that case.
			throw new IllegalStateException("BridgeGate FTP could not listen on port " + PORT + ": " + e.getMessage(), e);
		}
		// Set only after start succeeded, so running never refers to a server that failed to
		// listen.
		running = this;
		say("BridgeGate FTP listening on port " + PORT + ", users in " + common.users_folder());
	}

	public void stop() {
		// Clears running only while it still refers to this server, so stopping an older server
		// keeps the reference to a newer one.
		server.stop();
		if (running == this)
			running = null;
		say("BridgeGate FTP stopped");
	}

	void say(String line) {
		// Prints first, then calls the listener on the calling thread; BGFTPGUI's listener passes
		// each line on to the Swing thread.
		System.out.println(line);
		if (listener != null)
			listener.accept(line);
	}

	/** Writes each user of users.dat as <users folder>/<name>/0.XML unless that folder exists. */
	void import_users() {
		try {
			// Each element is cast to a Properties with a "name" entry and a "data" entry that
			// holds the user's own Properties; an element of another type makes the cast throw and
			// ends the import.
			Vector users = new converter().import_users();
			for (Object o : users) {
				Properties user = (Properties) o;
				String name = user.getProperty("name");
				Path file = common.user_file(name);
				// A user is written only when user_file accepts the name and its folder does not
				// exist yet, so users already converted or edited are left alone on later starts.
				if (file != null && !Files.exists(file.getParent()) && common.write_user(name, (Properties) user.get("data")))
					say("Imported user " + name + " from users.dat");
			}
		} catch (Exception e) {
			// Any exception stops the loop; users written before it stay written.
			say("users.dat could not be imported: " + e);
		}
	}

	/** A user of 0.XML: FtpServer's user plus its permission letters. */
	static class ftp_user extends BaseUser {
		/**
		 * The NEEDS letters this user holds, e.g. "rv" allows download and listing only; an empty
		 * string refuses every command in NEEDS.
		 */
		String permissions = "";
	}

	/** Logins checked against <users folder>/<name>/0.XML. */
	class user_manager implements UserManager {
		// converter's (unused) DefaultListModel fields load javax.swing.DefaultListModel and its
		// parents here: data classes only, no window, fine headless
		final converter scrambler = new converter();

		/**
		 * Returns null for a name user_file refuses, for a user with no 0.XML, and for a file that
		 * cannot be read; only that last case is printed.
		 */
		Properties load(String name) {
			Path file = common.user_file(name);
			if (file == null || !Files.isRegularFile(file))
				return null;
			Properties p = new Properties();
			try (InputStream in = Files.newInputStream(file)) {
				// Reads the Properties XML format that common.write_user stores.
				p.loadFromXML(in);
				return p;
			} catch (Exception e) {
				say("0.XML of " + name + " could not be read: " + e);
				return null;
			}
		}

		public User getUserByName(String name) {
			Properties p = load(name);
			// A 0.XML without root_dir counts as no user for login.
			if (p == null || p.getProperty("root_dir") == null)
				return null;
			ftp_user user = new ftp_user();
			user.setName(name);
			// Holds the encoded form stored by common, which authenticate compares with the
			// encoded typed password.
			user.setPassword(p.getProperty("password", ""));
			user.setHomeDirectory(p.getProperty("root_dir"));
			user.permissions = p.getProperty("permissions", "");
			// writing is allowed here; the letters are checked per command by rules
			user.setAuthorities(List.of(new WritePermission(), new ConcurrentLoginPermission(0, 0), new TransferRatePermission(0, 0)));
			user.setEnabled(true);
			return user;
		}

		public User authenticate(Authentication auth) throws AuthenticationFailedException {
			if (auth instanceof UsernamePasswordAuthentication) {
				UsernamePasswordAuthentication up = (UsernamePasswordAuthentication) auth;
				User user = getUserByName(up.getUsername());
				// A null password counts as empty, so encode_pass always gets a string.
				String typed = up.getPassword() == null ? "" : up.getPassword();
				// Compares converter.encode_pass of the typed password with the stored password;
				// an unknown user and a wrong password end in the same exception.
				if (user != null && scrambler.encode_pass(typed).equals(user.getPassword()))
					return user;
			}
			// Non-password authentications, anonymous ones included, also end here.
			throw new AuthenticationFailedException("Authentication failed");
		}

		public String[] getAllUserNames() {
			// Lists only direct subfolders that hold a regular 0.XML file; a missing users folder
			// or any listing error gives an empty array.
			try (var folders = Files.list(common.users_folder())) {
				return folders.filter(f -> Files.isRegularFile(f.resolve("0.XML")))
						.map(f -> f.getFileName().toString()).toArray(String[]::new);
			} catch (Exception e) {
				return new String[0];
			}
		}

		public boolean doesExist(String name) {
			// Parses the whole file, so an unreadable 0.XML counts as not existing.
			return load(name) != null;
		}

		public boolean isAdmin(String name) {
			Properties p = load(name);
			// Only the exact value "1" marks an admin, as generate_admin_user writes it.
			return p != null && "1".equals(p.getProperty("admin"));
		}

		public String getAdminName() {
			return "admin";
		}

		/**
		 * Users cannot be deleted or saved over FTP; both methods throw FtpException.
		 */
		public void delete(String name) throws FtpException {
			throw new FtpException("Users are managed with ftpd -a and -u");
		}

		public void save(User user) throws FtpException {
			throw new FtpException("Users are managed with ftpd -a and -u");
		}
	}

	/** Refuses commands whose permission letter the user lacks; prints logins and transfers. */
	class rules extends DefaultFtplet {
		public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException {
			// Upper-cased so a lower-case command from a client still matches its NEEDS entry.
			String command = request.getCommand().toUpperCase();
			if (command.equals("PASS")) // FtpServer forgets the name of a refused login
				session.setAttribute("login_name", session.getUserArgument());
			Character letter = NEEDS.get(command);
			// Checked only for sessions logged in as ftp_user; before login getUser is null and
			// the instanceof test is false.
			if (letter != null && session.getUser() instanceof ftp_user
					&& ((ftp_user) session.getUser()).permissions.indexOf(letter) < 0) {
				// 550 is the FTP reply for an action not taken; SKIP keeps FtpServer from running
				// the command after this reply.
				session.write(new DefaultFtpReply(550, "Permission denied (needs '" + letter + "')."));
				return FtpletResult.SKIP;
			}
			return FtpletResult.DEFAULT;
		}

		public FtpletResult afterCommand(FtpSession session, FtpRequest request, FtpReply reply) {
			String command = request.getCommand().toUpperCase();
			// A null reply counts as code 0, which matches neither case below.
			int code = reply == null ? 0 : reply.getCode();
			String from = " from " + session.getClientAddress().getAddress().getHostAddress();
			if (command.equals("PASS"))
				say((code == 230 ? "LOGIN " : "LOGIN REFUSED ") + session.getAttribute("login_name") + from);
			else if (code == 226 && (Character.valueOf('w').equals(NEEDS.get(command)) || command.equals("RETR")))
				say((command.equals("RETR") ? "DOWNLOAD " : "UPLOAD ") + session.getUser().getName() + " "
						+ request.getArgument() + from);
			return FtpletResult.DEFAULT;
		}
	}
}
