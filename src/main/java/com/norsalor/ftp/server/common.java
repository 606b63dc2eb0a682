/*
 * Handles ftpd's window-free work: finding the users folder, locating and writing each user's
 * 0.XML, and registering ftpd -d as a launchd daemon on macOS or an sc.exe service on Windows.
 * users_folder reads paths.txt again on every call. user_file builds each path from that folder
 * after rejecting empty names, names with a slash or backslash, and . or ... write_user and both
 * generate methods go through user_file, so every write passes the same name check. The service
 * methods get the java command for this JVM and class path from daemon_command and print each
 * external command's exit code.
 */
package com.norsalor.ftp.server;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * What ftpd does without a window: the users folder and its 0.XML files,
 * and the service install/remove of OS X (launchd) and Windows (sc.exe).
 */
class common {
	/**
	 * One letter per NEEDS permission: r download, w upload, v list, d delete, x restart, n
	 * rename, k make folder, m remove folder; the admin user gets all of them.
	 */
	static final String ALL_PERMISSIONS = "rwvdxnkm";

	// ftpd passes whether a GUI is loaded; nothing here depends on it
	boolean gui_loaded;

	common(boolean gui_loaded) {
		this.gui_loaded = gui_loaded;
	}

	public boolean machine_is_x() {
		// os.name is upper-cased before comparing, so "Mac OS X" matches; a missing property
		// counts as empty and matches neither check.
		return System.getProperty("os.name", "").toUpperCase().startsWith("MAC OS X");
	}

	public boolean machine_is_windows() {
		return System.getProperty("os.name", "").toUpperCase().startsWith("WINDOWS");
	}

	/** The folder that holds one folder per user: the path in paths.txt (written by ftpd -d<path>), else the working directory. */
	public Path users_folder() {
		try {
			Path paths = Path.of("paths.txt");
			if (Files.isRegularFile(paths)) {
				// Trimmed, so a trailing newline does not end up in the path; an empty or blank
				// file falls back to the working directory.
				String path = Files.readString(paths, StandardCharsets.UTF_8).trim();
				if (path.length() > 0)
					return Path.of(path).toAbsolutePath();
			}
		} catch (Exception e) {
			// A read error is printed and also falls back to the working directory.
			System.out.println("paths.txt could not be read: " + e);
		}
		return Path.of("").toAbsolutePath();
	}

	/** The 0.XML of a user, or null when the name could leave the users folder. */
	public Path user_file(String username) {
		// Refuses null, empty, slash, backslash, . and ..; e.g. "user1" maps to <users
		// folder>/user1/0.XML.
		if (username == null || username.isEmpty() || username.contains("/") || username.contains("\\")
				|| username.equals(".") || username.equals(".."))
			return null;
		return users_folder().resolve(username).resolve("0.XML");
	}

	/** Writes the String entries of user_data as the user's 0.XML; true when written. */
	public boolean write_user(String username, Properties user_data) {
		Path file = user_file(username);
		if (file == null) {
			System.out.println("Not a valid user name: " + username);
			return false;
		}
		Properties to_save = new Properties();
		// Copies only String keys and values, including those from user_data's defaults, because
		// storeToXML throws ClassCastException on any other entry.
		for (String key : user_data.stringPropertyNames())
			to_save.setProperty(key, user_data.getProperty(key));
		try {
			// Creates the user's folder and any missing parents; an existing 0.XML is overwritten,
			// since newOutputStream truncates it.
			Files.createDirectories(file.getParent());
			try (OutputStream out = Files.newOutputStream(file)) {
				to_save.storeToXML(out, "BridgeGate FTP user " + username);
			}
			System.out.println("Wrote user " + username + " to " + file);
			return true;
		} catch (Exception e) {
			System.out.println("User " + username + " could not be written to " + file + ": " + e);
			return false;
		}
	}

	public void generate_admin_user(String user, String pass) {
		// An admin gets the flag "1", the root directory "/" and every permission letter.
		write_user(user, user_data(user, pass, "1", "/", ALL_PERMISSIONS));
	}

	public void generate_new_user(String user, String pass, String root_dir, String permissions) {
		write_user(user, user_data(user, pass, "0", root_dir, permissions));
	}

	private Properties user_data(String user, String pass, String admin, String root_dir, String permissions) {
		Properties p = new Properties();
		p.setProperty("username", user);
		// Stores converter.encode_pass of the password, the form BGFTPD's authenticate compares
		// against.
		p.setProperty("password", new converter().encode_pass(pass));
		p.setProperty("type", "USER");
		p.setProperty("admin", admin);
		p.setProperty("root_dir", root_dir);
		// Drops one leading '-': "-rv" is stored as "rv", and "--rv" as "-rv".
		p.setProperty("permissions", permissions.startsWith("-") ? permissions.substring(1) : permissions);
		return p;
	}

	// ---- services ----

	private String service_name(Integer port) {
		// A null port means the default: service_name(null) gives "BGFTPD21" and
		// service_name(2121) gives "BGFTPD2121".
		return "BGFTPD" + (port == null ? BGFTPD.PORT : port);
	}

	private File osx_plist(Integer port) {
		return new File("/Library/LaunchDaemons/com.norsalor." + service_name(port) + ".plist");
	}

	/** The command that starts ftpd -d with this JVM and class path. */
	private List<String> daemon_command() {
		List<String> cmd = new ArrayList<>();
		// Uses the java launcher of the running JVM, java.exe on Windows.
		cmd.add(Path.of(System.getProperty("java.home"), "bin", machine_is_windows() ? "java.exe" : "java").toString());
		StringBuilder cp = new StringBuilder();
		// Each class path entry is made absolute, e.g. lib/a.jar becomes <working dir>/lib/a.jar,
		// so the command does not depend on the directory it starts in.
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
			cp.append(cp.length() == 0 ? "" : File.pathSeparator).append(new File(entry).getAbsolutePath());
		cmd.add("-cp");
		cmd.add(cp.toString());
		cmd.add(ftpd.class.getName());
		cmd.add("-d");
		return cmd;
	}

	public void install_osx_service(Integer port) {
		File plist = osx_plist(port);
		StringBuilder args = new StringBuilder();
		for (String arg : daemon_command())
			args.append("\t\t<string>").append(xml(arg)).append("</string>\n");
		String text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
				+ "<plist version=\"1.0\">\n<dict>\n"
				+ "\t<key>Label</key>\n\t<string>com.norsalor." + service_name(port) + "</string>\n"
				+ "\t<key>ProgramArguments</key>\n\t<array>\n" + args + "\t</array>\n"
				+ "\t<key>WorkingDirectory</key>\n\t<string>" + xml(Path.of("").toAbsolutePath().toString()) + "</string>\n"
				+ "\t<key>RunAtLoad</key>\n\t<true/>\n\t<key>KeepAlive</key>\n\t<true/>\n"
				+ "</dict>\n</plist>\n";
		try {
			// A write failure is printed, and launchctl is not run.
			Files.writeString(plist.toPath(), text);
			// -w also clears a disabled mark, so the daemon loads again at boot.
			run("launchctl", "load", "-w", plist.getPath());
		} catch (Exception e) {
			System.out.println("Service could not be installed: " + e);
		}
	}

	/**
	 * Takes int, so there is no default-port case; the plist is deleted whatever launchctl
	 * returns.
	 */
	public void remove_osx_service(int port) {
		File plist = osx_plist(port);
		run("launchctl", "unload", "-w", plist.getPath());
		if (plist.delete())
			System.out.println("Removed " + plist);
	}

	public void install_windows_service(Integer port) {
		// a service starts in the system folder: go to this working directory first
		StringBuilder bin = new StringBuilder("cmd.exe /c cd /d \"" + Path.of("").toAbsolutePath() + "\" &&");
		for (String arg : daemon_command())
			bin.append(" \"").append(arg).append("\"");
		// sc.exe expects each option name, with its trailing =, and its value as separate
		// arguments; the service is started only when create returns 0.
		if (run("sc.exe", "create", service_name(port), "binPath=", bin.toString(), "start=", "auto",
				"DisplayName=", "BridgeGate FTP " + (port == null ? BGFTPD.PORT : port)) == 0)
			run("sc.exe", "start", service_name(port));
	}

	public void remove_windows_service(int port) {
		// Stop runs before delete; exit codes are only printed, so delete runs even when stop
		// fails.
		run("sc.exe", "stop", service_name(port));
		run("sc.exe", "delete", service_name(port));
	}

	private int run(String... command) {
		try {
			// inheritIO sends the tool's output to this console, and waitFor blocks until the tool
			// exits.
			Process p = new ProcessBuilder(command).inheritIO().start();
			int rc = p.waitFor();
			System.out.println(String.join(" ", command) + " -> " + rc);
			return rc;
		} catch (Exception e) {
			System.out.println(String.join(" ", command) + " failed: " + e);
			// -1 is returned when the command could not be started or the wait was interrupted.
			return -1;
		}
	}

	private static String xml(String s) {
		// & must be replaced first; otherwise the & of each &lt; and &gt; would be escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
