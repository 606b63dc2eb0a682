/*
 * Stand-in for Maverick Legacy SSHD (AuthorizedKeysPublicKeyAuthenticationProvider), which no registry serves:
 * written from the project's callers, it hands the SSH work to Apache MINA SSHD 2.20.1 (MINA reads the
 * authorized_keys file and compares the keys).
 */
package com.maverick.sshd.auth;

import com.maverick.sshd.Authenticator;
import com.maverick.sshd.Connection;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;

import org.apache.sshd.common.config.keys.AuthorizedKeyEntry;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver;

/** Accepts a client key that is listed in the OpenSSH authorized_keys file a subclass names. */
public abstract class AuthorizedKeysPublicKeyAuthenticationProvider implements Authenticator {

    protected abstract File getAuthorizedKeysFile(Connection con) throws IOException;

    /** Called by the stub's login glue: true when key is in the connection's authorized_keys file. */
    public boolean isAuthorizedKey(Connection con, PublicKey key) throws IOException {
        File file = getAuthorizedKeysFile(con);
        if (file == null || !file.isFile()) {
            return false;
        }
        for (AuthorizedKeyEntry entry : AuthorizedKeyEntry.readAuthorizedKeys(file.toPath())) {
            try {
                PublicKey listed = entry.resolvePublicKey(null, PublicKeyEntryResolver.IGNORING);
                if (listed != null && KeyUtils.compareKeys(listed, key)) {
                    return true;
                }
            } catch (GeneralSecurityException | IOException e) {
                // an unreadable line does not match; try the next one
            }
        }
        return false;
    }
}
