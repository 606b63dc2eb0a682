package com.norsalor.ftp.ssh.server;

import com.maverick.sshd.Connection;
import com.maverick.sshd.auth.AuthorizedKeysPublicKeyAuthenticationProvider;

import java.io.File;
import java.io.IOException;

/**
 * Public-key logins with the keys in .ssh/authorized_keys of the user's home folder.
 */
public class SSHDAuthorizedKeysPublicKeyAuthenticationProvider extends AuthorizedKeysPublicKeyAuthenticationProvider {

    @Override
    protected File getAuthorizedKeysFile(Connection con) throws IOException {
        // The key file is looked up for each login from the home folder the BridgeGate server
        // reports. If that lookup fails, the IOException propagates.
        return new File(SSHBGConnection.apply().getFTPInfo(con.getUsername()).getFirst(), ".ssh/authorized_keys");
    }
}
