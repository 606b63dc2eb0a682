/*
 * Stand-in for Maverick Legacy SSHD (AbstractFileFactory), which no registry serves: written from the
 * project's callers, it hands the SSH work to Apache MINA SSHD 2.20.1.
 */
package com.maverick.sshd.sftp;

import java.io.IOException;

/** Gives files by the path the client sees (a relative path is taken from the home folder). */
public interface AbstractFileFactory {

    AbstractFile getFile(String path) throws IOException;
}
