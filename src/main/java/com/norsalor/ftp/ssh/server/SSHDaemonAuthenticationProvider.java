/*
 * Checks SSH password logins by sending the credentials to the portal's /portal/gui endpoint and
 * reading the reply. verifyPassword rejects the user root before any request. Otherwise it posts
 * four writeUTF fields: a marker, the username, the password and the remote address. It grants
 * access only when the reply marker is _X1 and the third field after it parses as true. Logins
 * update last-login and success or failure counters in SSHThreadQueue, except for the user
 * adminoi, and password changes are accepted without doing anything.
 */
package com.norsalor.ftp.ssh.server;

import com.maverick.sshd.Connection;
import com.maverick.sshd.ConnectionManager;
import com.maverick.sshd.PasswordAuthenticationProvider;
import com.maverick.sshd.platform.PasswordChangeException;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.ftp.ssh.server.postprocess.SSHThreadQueue;
import com.norsalor.util.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.logging.log4j.Level;

public class SSHDaemonAuthenticationProvider extends PasswordAuthenticationProvider {

	/**
	 * Hands every hostname check to whatever default verifier HttpsURLConnection holds at the time
	 * of the call.
	 */
	final protected static HostnameVerifier ALL_HOSTNAMES_VERIFIED = (urlHostName, session) -> HttpsURLConnection
			.getDefaultHostnameVerifier().verify(urlHostName, session);

	public boolean verifyPassword(final Connection con, final String username, final String password)
			throws PasswordChangeException, IOException {
		try {
			// Logging has its own try so that a failure reading connection details cannot stop the
			// login check.
			if (Log.isGreaterOrEqual(getClass(), Level.INFO) && con != null) {
				Log.info(getClass(), " USER_LOGIN " + username + " " + con.getRemoteAddress() + " ," + con.getCipherCS()
						+ " ," + con.getCipherSC());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		final Connection[] connections = ConnectionManager.getInstance().getAllConnections();

		System.out.println("Username/password Total Connections " + connections.length);

		BridgeGateController bc = BridgeGateController.getInstance();
		String serverUrl = bc.serverUrl;
		// Builds the endpoint by appending the portal path to the base URL held by the controller
		// singleton.
		serverUrl = serverUrl + "/portal/gui";

		// The comparison ignores case, so Root or ROOT are refused as well.
		if (username != null && username.equalsIgnoreCase("root")) {
			Log.info(getClass(), Thread.currentThread().getName() + ":  Login as root is not allowed, FAILED: IP: "
					+ con.getRemoteAddress());
			return false;
		}

		try {
			Log.info(getClass(), "Logon attempt from IP: " + con.getRemoteAddress() + " User: " + username);

			Log.info(getClass(), "Connecting to : " + serverUrl);
			URL url = new URL(serverUrl);
			URLConnection urlConnection = url.openConnection();
			try {
				if (urlConnection instanceof HttpsURLConnection) {
					((HttpsURLConnection) urlConnection).setHostnameVerifier(ALL_HOSTNAMES_VERIFIED);
				}
			} catch (Exception e) {
				Log.error(getClass(), "Error casting https", e);
			}
			urlConnection.setUseCaches(false);
			// Output must be enabled before getOutputStream is called, otherwise URLConnection
			// throws.
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			// The body is built in memory first so its exact byte count can go into
			// Content-length; each writeUTF writes a two-byte length before its string bytes.
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(byteOut);
			out.writeUTF("_L");
			out.writeUTF(username);
			out.writeUTF(password);
			// A null connection sends an empty string as the address.
			out.writeUTF(con != null ? con.getRemoteAddress() : "");
			out.flush();
			byte[] buf = byteOut.toByteArray();
			urlConnection.setRequestProperty("Content-type", "application/octet-stream");
			urlConnection.setRequestProperty("Content-length", "" + buf.length);
			DataOutputStream dataOut = new DataOutputStream(urlConnection.getOutputStream());
			dataOut.write(buf);
			dataOut.flush();
			dataOut.close();

			try (DataInputStream in = new DataInputStream(urlConnection.getInputStream())) {
				String stringValue = in.readUTF();
				// _X0 ends in a logged failure that is counted. _X1 reads five more fields. Any
				// other marker falls through to the failure at the end without counting a failed
				// login.
				if (stringValue != null && !stringValue.equals("_X0")) {
					if (stringValue.equals("_X1")) {
						try {
							boolean userActiv = Boolean.parseBoolean(in.readUTF());
							boolean domainActiv = Boolean.parseBoolean(in.readUTF());
							boolean sshActiv = Boolean.parseBoolean(in.readUTF());
							// The fourth and fifth fields are read and discarded.
							in.readUTF();
							in.readUTF();
							// Access depends only on the third field, whatever the user and domain
							// flags say.
							if (sshActiv) {
								Log.info(getClass(),
										Thread.currentThread().getName() + ":  Secure Connection, has rights");
								return true;
							}
						} catch (Exception e) {
							Log.error(getClass(), "Error checking SSH rights for user: " + username, e);
						} finally {
							// This finally runs when sshActiv is true, when it is false and when
							// parsing throws, so every _X1 reply records the IP and time and
							// counts a successful login, even if access is then refused.
							if (!"adminoi".equalsIgnoreCase(username)) {
								SSHThreadQueue.setFtpStat("last_login_ip", con.getRemoteAddress());
								SSHThreadQueue.setFtpStat("last_login_date_time", new Date().toString());
								SSHThreadQueue.incrementSuccessLogins();
							}
						}
					}
				} else {
					Log.info(getClass(),
							Thread.currentThread().getName() + ":  Login FAILED: User:" + username + " IP: "
									+ con.getRemoteAddress());
					if (!"adminoi".equalsIgnoreCase(username)) {
						SSHThreadQueue.incrementFailedLogins();
					}
					return false;
				}
			}
		} catch (Exception e) {
			// Network and stream errors end here and lead to the failed result below.
			Log.error(getClass(), e.getMessage(), e);
		}

		Log.info(getClass(), Thread.currentThread().getName() + ":  Secure Connection, FAILED");
		return false;
	}

	/**
	 * Accepts any password change without checking or storing anything.
	 */
	public boolean changePassword(final Connection con, final String username, final String oldpassword,
			final String newpassword) throws PasswordChangeException, IOException {

		return true;
	}

}
