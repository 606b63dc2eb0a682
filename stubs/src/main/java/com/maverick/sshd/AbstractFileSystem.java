/*
 * Stand-in for Maverick Legacy SSHD (AbstractFileSystem), which no registry serves: written from the
 * project's callers, it hands the SSH work to Apache MINA SSHD 2.20.1 (its SFTP and SCP serve the files).
 */
package com.maverick.sshd;

import com.maverick.sshd.sftp.AbstractFile;
import com.maverick.sshd.sftp.AbstractFileFactory;

/**
 * The files of one SFTP or SCP session. MINA serves the real folder of the factory's home; the hooks below are
 * called after each finished upload, download, delete and rename.
 */
public abstract class AbstractFileSystem {

    private final AbstractFileFactory factory;
    private final Connection connection;
    private final String protocolInUse;

    protected AbstractFileSystem(AbstractFileFactory factory, Connection con, String protocolInUse) {
        this.factory = factory;
        this.connection = con;
        this.protocolInUse = protocolInUse;
    }

    public Connection getConnection() {
        return connection;
    }

    public String getProtocolInUse() {
        return protocolInUse;
    }

    public AbstractFileFactory getFileFactory() {
        return factory;
    }

    protected void onFileUploaded(AbstractFile file, long bytesWritten) {
    }

    protected void onFileDownloaded(AbstractFile file, long bytesRead) {
    }

    protected void onFileDeleted(AbstractFile file) {
    }

    protected void onFileRenamed(AbstractFile from, AbstractFile to) {
    }
}
