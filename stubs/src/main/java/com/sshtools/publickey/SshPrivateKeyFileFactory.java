/*
 * Stand-in for Maverick Legacy SSHD (SshPrivateKeyFileFactory), which no registry serves: written from the
 * project's callers, it hands the SSH work to Apache MINA SSHD 2.20.1 (MINA's key loaders read the key).
 */
package com.sshtools.publickey;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.sshd.common.config.keys.FilePasswordProvider;

/** Reads OpenSSH and PEM private key files. */
public class SshPrivateKeyFileFactory {

    /** Reads the whole stream (and closes it); IOException when it holds no readable private key. */
    public static SshPrivateKeyFile parse(InputStream in) throws IOException {
        byte[] data;
        try (InputStream input = in) {
            data = input.readAllBytes();
        }
        AtomicBoolean asked = new AtomicBoolean();
        FilePasswordProvider probe = (session, resource, retry) -> {
            asked.set(true);
            return null;
        };
        try {
            SshPrivateKeyFile.load(data, probe);
        } catch (IOException | RuntimeException e) {
            if (!asked.get()) {
                throw e;
            }
        }
        return new SshPrivateKeyFile(data, asked.get());
    }
}
