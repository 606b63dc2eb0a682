/*
 * Stand-in for Maverick Legacy SSHD (SshPrivateKeyFile), which no registry serves: written from the
 * project's callers, it hands the SSH work to Apache MINA SSHD 2.20.1 (MINA's key loaders read the key).
 */
package com.sshtools.publickey;

import com.maverick.ssh.components.SshKeyPair;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Iterator;

import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.util.security.SecurityUtils;

/** An OpenSSH or PEM private key file as read by SshPrivateKeyFileFactory. */
public class SshPrivateKeyFile {

    private final byte[] data;
    private final boolean passphraseProtected;

    SshPrivateKeyFile(byte[] data, boolean passphraseProtected) {
        this.data = data;
        this.passphraseProtected = passphraseProtected;
    }

    public boolean isPassphraseProtected() {
        return passphraseProtected;
    }

    /** The key pair, decrypted with passphrase when protected; throws on a wrong passphrase. */
    public SshKeyPair toKeyPair(String passphrase) throws IOException {
        return new SshKeyPair(load(data, FilePasswordProvider.of(passphrase)));
    }

    static KeyPair load(byte[] data, FilePasswordProvider passwords) throws IOException {
        try {
            Iterable<KeyPair> pairs = SecurityUtils.loadKeyPairIdentities(null, NamedResource.ofName("private key"),
                    new ByteArrayInputStream(data), passwords);
            Iterator<KeyPair> it = pairs == null ? null : pairs.iterator();
            if (it == null || !it.hasNext()) {
                throw new IOException("No private key found");
            }
            return it.next();
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot read private key: " + e.getMessage(), e);
        }
    }
}
