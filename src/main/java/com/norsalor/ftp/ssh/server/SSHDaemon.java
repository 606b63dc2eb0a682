/*
 * Runs an SSH/SFTP server whose settings all come from the static controller field bc, which
 * setBridgeGateController can replace. main first derives a directory from the account root,
 * points logging at a properties file there, registers a JCE provider, then calls init and
 * startup. configure, the overridden setup hook, loads host keys, opens listening ports and prunes
 * ciphers, key exchanges and MACs named in the controller's lists. It then wires authentication
 * providers, an IP policy, shell and named commands, per-connection virtual file systems and
 * connection limits. Progress and failures are appended to a plain boot log file in the same
 * derived directory.
 */
package com.norsalor.ftp.ssh.server;

import com.maverick.nio.Daemon;
import com.maverick.nio.DaemonContext;
import com.maverick.nio.LicenseManager;
import com.maverick.ssh.SecurityLevel;
import com.maverick.ssh.components.SshKeyPair;
import com.maverick.ssh.components.jce.JCEComponentManager;
import com.maverick.sshd.AuthenticationMechanismFactory;
import com.maverick.sshd.Connection;
import com.maverick.sshd.SshContext;
import com.maverick.sshd.auth.DefaultAuthenticationMechanismFactory;
import com.maverick.sshd.scp.ScpCommand;
import com.maverick.sshd.sftp.AbstractFileFactory;
import com.maverick.sshd.vfs.VFSFileFactory;
import com.maverick.sshd.vfs.VirtualFileFactory;
import com.maverick.sshd.vfs.VirtualMountTemplate;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.Version;
import com.norsalor.bridgegate.cluster.ClusterType;
import com.norsalor.bridgegate.data.Tuple2;
import com.norsalor.ftp.ssh.server.command.HelpCommand;
import com.norsalor.ftp.ssh.server.command.ProcessWorkflowCommand;
import com.norsalor.ftp.ssh.server.command.ReloadBGXMLCommand;
import com.norsalor.ftp.ssh.server.command.ReloadFWRCommand;
import com.norsalor.ftp.ssh.server.command.SSHDaemonCommand;
import com.norsalor.ftp.ssh.server.command.SSHFileSystem;
import com.norsalor.ftp.ssh.server.postprocess.SSHThreadQueue;
import com.sshtools.publickey.SshPrivateKeyFile;
import com.sshtools.publickey.SshPrivateKeyFileFactory;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * SSH/SFTP server daemon configured from the BridgeGate controller settings
 * (host keys, port, removed algorithms, connection limits and commands).
 */
public class SSHDaemon extends Daemon {
	/**
	 * Created eagerly while the class loads. Static initializers run in source order, so this runs
	 * before the cluster type is set and before bc is assigned; the empty constructor means
	 * nothing here depends on them.
	 */
	private static final SSHDaemon singleton = new SSHDaemon();

	// the cluster type must be set before the controller instance is created
	static {
		// This block has to stay above the bc field, because static initializers run top to bottom
		// and moving it lower would create the controller first.
		SystemManager.clusterType = ClusterType.CLIENT;
	}

	/**
	 * Read at call time by configure, getSSHFileSystem and initSecurityLevel, so a replacement
	 * must be installed before startup to affect the server.
	 */
	public static BridgeGateController bc = BridgeGateController.getInstance();
	private static final Log log = LogFactory.getLog(SSHDaemon.class);
	/**
	 * Assigned only in main. writeToBootLog and the logging properties path are both built from
	 * it.
	 */
	private static String sftpRootDir;
	private static final SimpleDateFormat formatter = new SimpleDateFormat("yyy-MM-dd HH:mm");
	/**
	 * Holds only the most recent writer; each writeToBootLog call opens and closes its own.
	 */
	private static BufferedWriter bootLog;
	
	/**
	 * Runs on the background thread started by init. It sets the cluster type again before
	 * touching the controller and cluster, so the required order also holds on this thread. Then
	 * it initializes the post-processing queue statistics.
	 */
	private static void loadBridgegateDependencies() {
		SystemManager.clusterType = ClusterType.CLIENT;
		BridgeGateController.getInstance();
		SystemManager.getCluster();
		SSHThreadQueue.initStats();
	}

	public static SSHDaemon init() {
		// init does not wait for this thread, so startup can proceed before the cluster and queue
		// statistics are ready.
		new Thread(SSHDaemon::loadBridgegateDependencies ).start();
		initSecurityLevel();
		// Registered on the daemon so the post-processing queue is shut down when the daemon
		// stops.
		singleton.addShutdownHook(SSHThreadQueue::shutDown);
		return singleton;
	}

	/**
	 * Private, so singleton is the only instance.
	 */
	private SSHDaemon() {
	}

	/**
	 * Builds one SshContext that is shared by both listening ports. Pruning failures are logged
	 * and skipped. Failures in the authentication factory or the IP policy are rethrown as
	 * IOException and abort configuration.
	 */
	protected void configure(DaemonContext context) throws IOException {
		try {
			SshContext sshContext = new SshContext(this);

			log.info(Thread.currentThread().getName() + ": Configuring SSHDaemon");
			writeToBootLog(Thread.currentThread().getName() + ": Configuring SSHDaemon");

			String rsaHostKey = bc.ftpSSHServerRSAHostKey;
			String dsaHostKey = bc.ftpSSHServerDSAHostKey;
			
			String rsaHostKeyPassword = bc.ftpSSHServerRSAHostKeyPassword;
			String dsaHostKeyPassword = bc.ftpSSHServerDSAHostKeyPassword;
			// Both key types are attempted. readKey never throws, so a key that fails to load only
			// leaves log entries.
			readKey(sshContext, rsaHostKey, rsaHostKeyPassword, "ssh-rsa");
			readKey(sshContext, dsaHostKey, dsaHostKeyPassword, "ssh-dss");

			// Falls back to 22 whenever parsing fails, including null, which parseInt also
			// rejects; for example "22a" gives 22.
			int port = 22;
			try {
				port = Integer.parseInt(bc.ftpSSHServerPort);
			}catch(NumberFormatException e) {
				log.error("SERVER_PORT specified in bridgegate.xml is not a valid number!");
				writeToBootLog("ERROR: SERVER_PORT specified in bridgegate.xml is not a valid number!");
				logException(e);
			}
			
			
			// Binds all IPv4 interfaces.
			context.addListeningInterface("0.0.0.0", port, sshContext);
			// additional fixed listening port
			context.addListeningInterface("0.0.0.0", 10022, sshContext);
			
			// Remove the ciphers listed in REMOVE_CIPHERS
			try {
				// A null or empty list skips pruning. Each name is trimmed, so " aes128-cbc "
				// becomes "aes128-cbc", and it is removed from both the client-to-server and
				// server-to-client lists. A failing entry is logged and the loop moves on.
				if(bc.removeCipherList != null && bc.removeCipherList.length > 0) {
					for( int i = 0; i < bc.removeCipherList.length; i++ ) {
						String c = bc.removeCipherList[i];
						try {
							c = c.trim();
							sshContext.supportedCiphersCS().remove(c);
							sshContext.supportedCiphersSC().remove(c);
						}catch(Exception de) {
							log.error("Error removing ciphers. check that the list contains a valid cipher in the bridgegate.xml REMOVE_CIPHERS: " + c);
							writeToBootLog("Error removing ciphers. check that the list contains a valid cipher in the bridgegate.xml REMOVE_CIPHERS: " + c);
							logException(de);
						}
					}
				}
			}catch(Exception ce) {
				
				log.error("Error removing ciphers. check bridgegate.xml REMOVE_CIPHERS");
				writeToBootLog("Error removing ciphers. check bridgegate.xml REMOVE_CIPHERS!");
				logException(ce);
			}finally {
				try {
					log.info("ciphers remaining after REMOVE_CIPHERS applied:");
					// The finally block runs even when pruning failed, so the remaining
					// client-to-server ciphers are always logged.
					if(sshContext != null && sshContext.supportedCiphersCS() != null) {
						for(String n : sshContext.supportedCiphersCS().names()) {
							log.info("cipher "  + " " + n + " " + " will be supported.");
						}
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			try {
				if(bc.removeKeyExchangeList != null && bc.removeKeyExchangeList.length > 0) {
					for( int i = 0; i < bc.removeKeyExchangeList.length; i++ ) {
						String c = bc.removeKeyExchangeList[i];
						try {
							// A null entry makes trim throw; the inner catch logs it and the loop
							// continues.
							sshContext.supportedKeyExchanges().remove(c.trim());
						}catch(Exception de) {
							log.error("Error removing key exchange. check that the list contains a valid key exchange in the bridgegate.xml REMOVE_KEY_ALGORITHMS: " + c);
							writeToBootLog("Error removing key exchange. check that the list contains a valid key exchange in the bridgegate.xml REMOVE_KEY_ALGORITHMS: " + c);
							logException(de);
						}
					}
				}
			}catch(Exception ce) {
				log.error("Error removing key exchange. check bridgegate.xml REMOVE_KEY_ALGORITHMS");
				writeToBootLog("Error removing key exchange. check bridgegate.xml REMOVE_KEY_ALGORITHMS!");
				logException(ce);
			}finally {
				try {
					log.info("key exchange(s) remaining after REMOVE_KEY_ALGORITHMS applied:");
					if(sshContext != null && sshContext.supportedKeyExchanges() != null) {
						for(String n : sshContext.supportedKeyExchanges().names()) {
							log.info("cipher "  + " " + n + " " + " will be supported.");
						}
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			try {
				if(bc.removeMACAlgorithmsList != null && bc.removeMACAlgorithmsList.length > 0) {
					for( int i = 0; i < bc.removeMACAlgorithmsList.length; i++ ) {
						String c = bc.removeMACAlgorithmsList[i];
						try {
							c = c.trim();
							// Removed from both directions, matching the cipher handling.
							sshContext.supportedMacsCS().remove(c);
							sshContext.supportedMacsSC().remove(c);
						}catch(Exception de) {
							log.error("Error removing mac alg. check that the list contains a valid mac alg in the bridgegate.xml REMOVE_MAC_ALGORITHMS: " + c);
							writeToBootLog("Error removing mac alg. check that the list contains a valid mac alg in the bridgegate.xml REMOVE_MAC_ALGORITHMS: " + c);
							logException(de);
						}
					}
				}
			}catch(Exception ce) {
				log.error("Error removing mac alg. check bridgegate.xml REMOVE_MAC_ALGORITHMS");
				writeToBootLog("Error removing mac alg. check bridgegate.xml REMOVE_MAC_ALGORITHMS!");
				logException(ce);
			}finally {
				try {
					log.info("mac alg(s) remaining after REMOVE_KEY_ALGORITHMS applied:");
					// Only the server-to-client MAC list is logged.
					if(sshContext != null && sshContext.supportedMacsSC() != null) {
						for(String n : sshContext.supportedMacsSC().names()) {
							log.info("cipher "  + " " + n + " " + " will be supported.");
						}
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
			}

			// Connect the authentication provider
			try {
				// Both providers are registered on a single factory in this order; any exception
				// here stops configuration.
				AuthenticationMechanismFactory amf = new DefaultAuthenticationMechanismFactory();
				amf.addProvider(new SSHDaemonAuthenticationProvider());
				amf.addProvider(new SSHDAuthorizedKeysPublicKeyAuthenticationProvider());
				sshContext.setAuthenicationMechanismFactory(amf);
			} catch (Exception ex) {
				log.warn("An error was thrown setting the authentication provider: " + ex.getMessage());
				log.debug(ex);
				throw new IOException(ex.getMessage(), ex);
			}
			try {
				if(sshContext != null) {
					// Failure to install the policy also stops configuration, so the server never
					// starts without it.
					sshContext.setIPPolicy(new BGIPPolicy());
				}
			} catch (Exception ex) {
				log.warn("An error was thrown setting the IPPolicy  firewall: " + ex.getMessage());
				log.debug(ex);
				throw new IOException(ex.getMessage(), ex);
			}

			// Interactive shell sessions run this command class; commands registered by name below
			// are run directly when requested.
			sshContext.setShellCommand(SSHDaemonCommand.class);

			// Setup the Virtual File System used by the shell commands and SFTP

			sshContext.setFileSystemProvider(SSHDaemon::getSSHFileSystem);
			
			/*
			 * Close remote forwarded tunnels when the forwarding is cancelled.
			 */
			sshContext.setRemoteForwardingCancelKillsTunnels(true);

			// Add the SCP command. This uses the FileSystemProvider to user the servers
			// file system

			sshContext.addCommand("scp", ScpCommand.class);

			// Add Custom Legacy Commands Here

			sshContext.addCommand("help", HelpCommand.class);
			// Maps short command names to command classes, alongside the scp and help entries
			// registered above.
			sshContext.addCommand("pw", ProcessWorkflowCommand.class);
			sshContext.addCommand("rfwr", ReloadFWRCommand.class);
			sshContext.addCommand("rbgc", ReloadBGXMLCommand.class);

			// The per-user limit is set on the SSH context, while the permanent transfer thread
			// count is set on the daemon context.
			sshContext.setMaximumUserConnections(bc.getFtpSSHMaxConnectionsPerUser());
			context.setPermanentTransferThreads(2);
			
			/*
			 * Socket options: TCP keep-alive, no delay and address reuse.
			 */
			sshContext.setSocketOptionKeepAlive(true);
			sshContext.setSocketOptionTcpNoDelay(true);
			sshContext.setSocketOptionReuseAddress(true);

			// set limit for max connections allowed at one time.
			sshContext.setMaximumConnections(bc.getFtpSSHMaxConnections());
			// report the BridgeGate version in the server identification
			sshContext.setSoftwareVersionComments("BridgeGate Version: " + Version.getVersionBuild());
			log.info(Thread.currentThread().getName() + ": Configuration complete.");
			writeToBootLog(Thread.currentThread().getName() + ": Configuration complete.");
		} catch (IOException e) {
			// Any IOException is written to the boot log and rethrown, so the daemon sees
			// configuration fail.
			logException(e);
			throw e;
		}
	}

	/**
	 * With no configured path, a key file in the working directory is loaded or generated; the
	 * name is chosen by whether the type contains "rsa", so "ssh-rsa" uses ssh_host_rsa_key and
	 * "ssh-dss" uses ssh_host_dsa_key. Otherwise the file is parsed and decrypted with the
	 * password when it is protected.
	 */
	private void readKey(SshContext sshContext, String hostKey, String hostKeyPassword, String keyType) {
		if (hostKey == null || hostKey.length() == 0) {
			File file = new File(keyType.toLowerCase().contains("rsa") ? "ssh_host_rsa_key" : "ssh_host_dsa_key");
			log.warn("Generating/Loading " + keyType + " here: " + file.getAbsolutePath());
			log.info(Thread.currentThread().getName() + ": Configuring SSHDaemon");
			
			writeToBootLog("Generating/Loading " + keyType + " here: " + file.getAbsolutePath());
			try {
				// Errors are logged, not rethrown.
				sshContext.loadOrGenerateHostKey(file, keyType, 1024);
			} catch (Exception e) {
				e.printStackTrace();
				logException(e);
			}
		} else {
			try {
				log.info("Loading " + keyType + " from: " + hostKey);
				writeToBootLog("Loading " + keyType + " from: " + hostKey);
				SshPrivateKeyFile pkfile = SshPrivateKeyFileFactory.parse(new FileInputStream(hostKey));
				SshKeyPair pair = null;
				if (pkfile.isPassphraseProtected()) {

					try {
						// A wrong password is logged here, and pair stays null as execution
						// continues.
						pair = pkfile.toKeyPair(hostKeyPassword);
					} catch (Exception e) {
						log.error("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
						log.error(keyType + " has invalid password: " + hostKey);
						log.error("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
						writeToBootLog("ERROR: " + keyType + " has invalid password: " + hostKey);
						logException(e);
					}
				} else {
					pair = pkfile.toKeyPair(null);
				}
				// The outer catch covers a missing file, parse errors and failures adding the key.
				sshContext.addHostKey(pair);
			} catch (Exception e) {
				log.error("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				log.error(keyType + " did not load: " + hostKey);
				log.error("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				writeToBootLog("ERROR: " + keyType + " did not load: " + hostKey);
				logException(e);
			}
		}
	}
	
	/**
	 * Renders the stack trace into a string. The flush is needed because PrintWriter buffers, and
	 * without it the byte buffer could still be empty.
	 */
	private static void logException(Exception e) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintWriter pw = new PrintWriter(baos);
		e.printStackTrace(pw);
		pw.flush();
		log.error(baos.toString());
		writeToBootLog(baos.toString());
	}

	public static void main(String[] args) throws Exception {
		try {
			//get path to the log4j2.properties directory
			sftpRootDir = getSFTPRootDir(bc.getAccountRootDir());
			File file = new File(sftpRootDir + "/log4j2.properties");
			System.out.println("Configuring log4J2 using properties file found here: " + file.getAbsolutePath());
			writeToBootLog("Configuring log4J2 using properties file found here: " + file.getAbsolutePath());
			// getContext(false) returns the current logger context, and setConfigLocation reloads
			// it from the given file.
			LoggerContext context = (LoggerContext) LogManager.getContext(false);
			context.setConfigLocation(file.toURI());

			LicenseManager.addLicense("<MAVERICK_LICENSE_PLACEHOLDER>");
			try {
				// addProvider appends the provider at the lowest priority, and does nothing if one
				// with the same name is already installed.
				Security.addProvider(new BouncyCastleProvider());
				for (int i = 0; i < Security.getProviders().length; i++) {
					log.info(Thread.currentThread().getName() + ": " + Security.getProviders()[i].getName()
							+ " security provider found");
				}
				log.info(Thread.currentThread().getName() + ": Using JCE BC Provider");
				writeToBootLog(Thread.currentThread().getName() + ": Using JCE BC Provider");
			} catch (Exception ex) {
				ex.printStackTrace();
				logException(ex);
			}
			// init starts the background loading and sets the security level before startup.
			SSHDaemon sshd = init();
			sshd.startup();
			log.info("Version: " + Daemon.getVersion());
			log.info("Started: " + sshd.isStarted());
			log.info("Release date: " + Daemon.getReleaseDate());
		} catch (Exception e) {
			e.printStackTrace();
			logException(e);
			// Any startup failure ends the process with status -1. The final boot log line below
			// is reached only after a normal return.
			System.exit(-1);
		}
		writeToBootLog(Thread.currentThread().getName() + ": System exit");
	}

	// Derives the SFTP server directory from the account root directory
	public static String getSFTPRootDir(String rootDir) {
		// A path starting with two backslashes is treated as a UNC share and keeps backslash
		// separators; every other path is normalized to forward slashes.
		if (rootDir.startsWith("\\\\")) {
			return fixSFTPRootDir(rootDir, "\\");
		} else {
			return fixSFTPRootDir(rootDir, "/");
		}
	}

	private static String fixSFTPRootDir(String path, String delim) {
		String accountRootDir = path;
		// A null path yields an empty string.
		if (accountRootDir != null) {
			if (delim.equals("/")) {
				accountRootDir = accountRootDir.replace("\\", "/");
			} else if (delim.equals("\\")) {
				accountRootDir = accountRootDir.replace("/", "\\");
			}

			// Cuts at the first match of the separator followed by "accounts". For example,
			// "C:\data\accounts\x" becomes "C:/data/accounts/x" and then
			// "C:/data/FTPServer/SFTPServer". Without the marker the suffix is appended to the
			// whole path, so "/srv" becomes "/srv/FTPServer/SFTPServer".
			if (accountRootDir.contains(delim + "accounts")) {
				accountRootDir = accountRootDir.substring(0, accountRootDir.indexOf(delim + "accounts"));
				return accountRootDir + delim + "FTPServer" + delim + "SFTPServer";
			} else {
				return accountRootDir + delim + "FTPServer" + delim + "SFTPServer";
			}
		}
		return "";
	}
	//simple boot log just in case launch fails and need additional feedback
	private static void writeToBootLog(String message) {
		try {
			// Opened in append mode and closed after each message, so every line reaches disk at
			// once and no handle stays open. Lines end in CRLF on every platform, and write
			// failures are only printed.
			bootLog = new BufferedWriter(new FileWriter(sftpRootDir + "/bootlog.txt", true));
			bootLog.write(formatter.format(new Date()) + ": " + message + "\r\n");
			bootLog.flush();
			bootLog.close();
		}catch(IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called for each connection. It looks up two values by username: the first becomes the mount
	 * target under the virtual home directory, and the second is passed on to SSHFileSystem. The
	 * empty array means the home mount is the only mount.
	 */
	private static SSHFileSystem getSSHFileSystem(Connection con, String protocolInUse) throws IOException {

		Tuple2<String, String> vals = SSHBGConnection.apply().getFTPInfo(con.getUsername());

		return new SSHFileSystem(
				new VirtualFileFactory(new VirtualMountTemplate(bc.ftpSSHVirtualHomeDir, vals.getFirst(),
						new VFSFileFactory()), new VirtualMountTemplate[] {}),
				con,
				protocolInUse,
				vals.getSecond());
	}
	/**
	 * Matches NONE, WEAK, STRONG or PARANOID ignoring case, so "strong" selects STRONG. Any other
	 * value, or null or empty, leaves the existing level. Exceptions are logged only at debug
	 * level, and the finally block always logs the level in effect.
	 */
	private static void initSecurityLevel() {
		try {
			if(bc != null && bc.getFtpSSHSecurityLevel() != null && !bc.getFtpSSHSecurityLevel().isEmpty()) {
				log.info("initSecurityLevel() setting ComponentManager MinimumSecurityLevel to:"  + bc.getFtpSSHSecurityLevel());
				if("NONE".equalsIgnoreCase(bc.getFtpSSHSecurityLevel())) {
					JCEComponentManager.getInstance().setMinimumSecurityLevel(SecurityLevel.NONE);	
				}else if("WEAK".equalsIgnoreCase(bc.getFtpSSHSecurityLevel())) {
					JCEComponentManager.getInstance().setMinimumSecurityLevel(SecurityLevel.WEAK);	
				}else if("STRONG".equalsIgnoreCase(bc.getFtpSSHSecurityLevel())) {
					JCEComponentManager.getInstance().setMinimumSecurityLevel(SecurityLevel.STRONG);	
				}else if("PARANOID".equalsIgnoreCase(bc.getFtpSSHSecurityLevel())) {
					JCEComponentManager.getInstance().setMinimumSecurityLevel(SecurityLevel.PARANOID);	
				}
			}
		}catch(Exception ex) {
			log.debug(ex);
		}finally {
			log.info("ComponentManager MinimumSecurityLevel=" + JCEComponentManager.getInstance().getSecurityLevel());
		}
	}

	// Replaces the controller used by the daemon
	public static void setBridgeGateController(BridgeGateController _bc) {
		// Takes effect only for later reads of bc. Configuration already applied is not redone.
		bc = _bc;
	}
}
