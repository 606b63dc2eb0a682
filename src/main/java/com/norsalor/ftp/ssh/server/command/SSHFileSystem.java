/*
 * Links a user's SFTP or SCP file system to the post-processing queue. Upload and download
 * callbacks update the shared counters in SSHThreadQueue and report the transfer. Every upload,
 * download, delete and rename becomes an SSHProcessEvent with the file's absolute path, the user,
 * the account and the remote address. Deletes and renames only queue events and leave the counters
 * unchanged.
 */
package com.norsalor.ftp.ssh.server.command;

import com.maverick.sshd.AbstractFileSystem;
import com.maverick.sshd.Connection;
import com.maverick.sshd.sftp.AbstractFile;
import com.maverick.sshd.sftp.AbstractFileFactory;
import com.norsalor.ftp.ssh.server.postprocess.SSHProcessEvent;
import com.norsalor.ftp.ssh.server.postprocess.SSHThreadQueue;

/**
 * A user's SFTP or SCP file system: each finished transfer, delete and rename is counted in the stats and queued for
 * its history row, and each upload for the account's real-time workflow.
 */
public class SSHFileSystem extends AbstractFileSystem {
    private final String homeDirectory;

    /**
     * homeDirectory is the account whose home folder the factory mounts.
     */
    public SSHFileSystem(AbstractFileFactory factory, Connection con, String protocolInUse, String homeDirectory) {
        super(factory, con, protocolInUse);
        this.homeDirectory = homeDirectory;
    }

    @Override
    protected void onFileUploaded(AbstractFile file, long bytesWritten) {
        SSHThreadQueue.incrementUpload();
        SSHThreadQueue.addBytesUploaded(bytesWritten);
        SSHThreadQueue.reportFileWrite(file, user(), homeDirectory, ip(), String.valueOf(bytesWritten));
        queue(SSHProcessEvent.ACTION.UPLOAD, file, "");
        // An upload queues two separate events, UPLOAD then RUN_WF: one for its history row and
        // one for the workflow run.
        queue(SSHProcessEvent.ACTION.RUN_WF, file, "");
    }

    @Override
    protected void onFileDownloaded(AbstractFile file, long bytesRead) {
        SSHThreadQueue.incrementDownload();
        SSHThreadQueue.addBytesDownloaded(bytesRead);
        // A download is reported with the text 0, where an upload passes its byte count.
        SSHThreadQueue.reportFileRead(file, user(), homeDirectory, ip(), "0");
        queue(SSHProcessEvent.ACTION.DOWNLOAD, file, "");
    }

    @Override
    protected void onFileDeleted(AbstractFile file) {
        queue(SSHProcessEvent.ACTION.DELETE, file, "");
    }

    @Override
    protected void onFileRenamed(AbstractFile from, AbstractFile to) {
        // The event names the new file, and the old absolute path travels as renamedFrom.
        queue(SSHProcessEvent.ACTION.RENAME, to, from.getAbsolutePath());
    }

    private void queue(SSHProcessEvent.ACTION action, AbstractFile file, String renamedFrom) {
        SSHThreadQueue.addToQueue(
                new SSHProcessEvent(action, file.getAbsolutePath(), user(), homeDirectory, ip(), renamedFrom));
    }

    /**
     * User and address are read from the connection on each call and are not kept in fields.
     */
    private String user() {
        return getConnection().getUsername();
    }

    private String ip() {
        return getConnection().getRemoteAddress();
    }
}
