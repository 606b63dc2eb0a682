/*
 * Stand-in for Maverick Legacy SSHD (FileSystemProvider), which no registry serves: written from the
 * project's callers, it hands the SSH work to Apache MINA SSHD 2.20.1.
 */
package com.maverick.sshd;

import java.io.IOException;

/** Gives the file system of a connection for one SFTP subsystem ("sftp") or SCP command ("scp"). */
@FunctionalInterface
public interface FileSystemProvider {

    AbstractFileSystem getFileSystem(Connection con, String protocolInUse) throws IOException;
}
