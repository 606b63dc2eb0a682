/*
 * Stand-in for Maverick Legacy SSHD (AbstractFile), which no registry serves: written from the
 * project's callers, it hands the SSH work to Apache MINA SSHD 2.20.1.
 */
package com.maverick.sshd.sftp;

import com.maverick.sshd.SftpFileAttributes;

import java.io.IOException;

/** A file as an AbstractFileFactory gives it. */
public interface AbstractFile {

    String getName();

    /** The real absolute path of the file on disk. */
    String getAbsolutePath();

    SftpFileAttributes getAttributes() throws IOException;
}
