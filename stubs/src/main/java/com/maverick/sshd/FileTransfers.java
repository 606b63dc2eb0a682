/*
 * Stand-in for Maverick Legacy SSHD (SFTP and SCP over AbstractFileSystem), which no registry serves: written from
 * the project's callers, it hands the SSH work to Apache MINA SSHD 2.20.1 (sshd-sftp and sshd-scp serve the files).
 */
package com.maverick.sshd;

import com.maverick.sshd.sftp.AbstractFile;

import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.sshd.common.AttributeRepository.AttributeKey;
import org.apache.sshd.common.file.FileSystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionContext;
import org.apache.sshd.scp.common.ScpTransferEventListener;
import org.apache.sshd.scp.common.helpers.DefaultScpFileOpener;
import org.apache.sshd.scp.common.ScpHelper;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.server.subsystem.SubsystemFactory;
import org.apache.sshd.sftp.server.FileHandle;
import org.apache.sshd.sftp.server.Handle;
import org.apache.sshd.sftp.server.SftpEventListener;
import org.apache.sshd.sftp.server.SftpSubsystem;
import org.apache.sshd.sftp.server.SftpSubsystemConfigurator;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MINA's SFTP subsystem and SCP command, each on the home folder of the AbstractFileSystem the provider gives
 * (root-jailed, created if missing), calling its hooks after each finished transfer, delete and rename.
 */
final class FileTransfers {

    private static final Logger LOG = LoggerFactory.getLogger(FileTransfers.class);

    private FileTransfers() {
    }

    static SubsystemFactory sftp(FileSystemProvider provider) {
        return new SftpSubsystemFactory() {
            @Override
            public Command createSubsystem(ChannelSession channel) throws IOException {
                return new Sftp(channel, this, provider);
            }
        };
    }

    static Command scp(ChannelSession channel, String commandLine, FileSystemProvider provider) {
        return new Scp(channel, commandLine, provider, new ScpHooks());
    }

    private static AbstractFileSystem open(FileSystemProvider provider, SessionContext session, String protocol)
            throws IOException {
        if (provider == null) {
            throw new IOException("No file system provider is set");
        }
        AbstractFileSystem fs = provider.getFileSystem(ConnectionManager.getInstance().get((Session) session), protocol);
        if (fs == null) {
            throw new IOException("No file system for " + protocol);
        }
        return fs;
    }

    /** The home folder (the factory's file for the relative path "") as the root of a jailed file system. */
    private static FileSystem rooted(AbstractFileSystem fs, SessionContext session) throws IOException {
        Path home = Paths.get(fs.getFileFactory().getFile("").getAbsolutePath());
        Files.createDirectories(home);
        return new VirtualFileSystemFactory(home).createFileSystem(session);
    }

    /** The factory's file for a path of the jailed file system (relative to the home folder). */
    private static AbstractFile file(AbstractFileSystem fs, Path path) throws IOException {
        String p = path.toAbsolutePath().normalize().toString().replace('\\', '/');
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        return fs.getFileFactory().getFile(p);
    }

    private interface Hook {
        void run() throws IOException;
    }

    /** A failing hook is logged; the transfer itself has finished. */
    private static void call(Hook hook) {
        try {
            hook.run();
        } catch (IOException | RuntimeException e) {
            LOG.warn("File system hook failed", e);
        }
    }

    private static final class Sftp extends SftpSubsystem {

        private final FileSystemProvider provider;

        Sftp(ChannelSession channel, SftpSubsystemConfigurator configurator, FileSystemProvider provider) {
            super(channel, configurator);
            this.provider = provider;
        }

        /**
         * Unlike MINA's SftpSubsystem, which creates its file system from the factory it is given,
         * this override ignores that factory. It serves the home folder of the provider's
         * AbstractFileSystem instead and registers the hooks listener on it.
         */
        @Override
        public void setFileSystemFactory(FileSystemFactory ignored, SessionContext session) throws IOException {
            AbstractFileSystem fs = open(provider, session, "sftp");
            setFileSystem(rooted(fs, session));
            addSftpEventListener(new SftpHooks(fs));
        }
    }

    private static final class SftpHooks implements SftpEventListener {

        private static final AttributeKey<AtomicLong> BYTES = new AttributeKey<>();

        private final AbstractFileSystem fs;

        SftpHooks(AbstractFileSystem fs) {
            this.fs = fs;
        }

        private static AtomicLong bytes(Handle handle) {
            return handle.computeAttributeIfAbsent(BYTES, k -> new AtomicLong());
        }

        @Override
        public void written(ServerSession session, String remoteHandle, FileHandle localHandle, long offset,
                byte[] data, int dataOffset, int dataLen, Throwable thrown) {
            if (thrown == null) {
                bytes(localHandle).addAndGet(dataLen);
            }
        }

        @Override
        public void read(ServerSession session, String remoteHandle, FileHandle localHandle, long offset,
                byte[] data, int dataOffset, int dataLen, int readLen, Throwable thrown) {
            if (thrown == null && readLen > 0) {
                bytes(localHandle).addAndGet(readLen);
            }
        }

        @Override
        public void closed(ServerSession session, String remoteHandle, Handle localHandle, Throwable thrown) {
            if (thrown != null || !(localHandle instanceof FileHandle handle)) {
                return;
            }
            long count = bytes(handle).get();
            Set<StandardOpenOption> options = handle.getOpenOptions();
            boolean upload = options.contains(StandardOpenOption.WRITE) || options.contains(StandardOpenOption.APPEND);
            call(() -> {
                if (upload) {
                    fs.onFileUploaded(file(fs, handle.getFile()), count);
                } else {
                    fs.onFileDownloaded(file(fs, handle.getFile()), count);
                }
            });
        }

        @Override
        public void removed(ServerSession session, Path path, boolean isDirectory, Throwable thrown) {
            if (thrown == null && !isDirectory) {
                call(() -> fs.onFileDeleted(file(fs, path)));
            }
        }

        @Override
        public void moved(ServerSession session, Path srcPath, Path dstPath, Collection<CopyOption> opts,
                Throwable thrown) {
            if (thrown == null) {
                call(() -> fs.onFileRenamed(file(fs, srcPath), file(fs, dstPath)));
            }
        }
    }

    private static final class Scp extends org.apache.sshd.scp.server.ScpCommand {

        private final FileSystemProvider provider;
        private final ScpHooks hooks;

        Scp(ChannelSession channel, String commandLine, FileSystemProvider provider, ScpHooks hooks) {
            super(channel, commandLine, null, ScpHelper.DEFAULT_SEND_BUFFER_SIZE,
                    ScpHelper.DEFAULT_RECEIVE_BUFFER_SIZE, DefaultScpFileOpener.INSTANCE, hooks);
            this.provider = provider;
            this.hooks = hooks;
        }

        /**
         * As in the SFTP override, the factory MINA passes is ignored, unlike MINA's ScpCommand,
         * which creates its file system from it. The provider's file system goes into the hooks
         * before the jailed one is set.
         */
        @Override
        public void setFileSystemFactory(FileSystemFactory ignored, SessionContext session) throws IOException {
            AbstractFileSystem fs = open(provider, session, "scp");
            hooks.fs = fs;
            setFileSystem(rooted(fs, session));
        }
    }

    private static final class ScpHooks implements ScpTransferEventListener {

        volatile AbstractFileSystem fs;

        @Override
        public void endFileEvent(Session session, FileOperation op, Path file, long length,
                Set<PosixFilePermission> perms, Throwable thrown) {
            AbstractFileSystem target = fs;
            if (thrown != null || target == null) {
                return;
            }
            call(() -> {
                if (op == FileOperation.RECEIVE) {
                    target.onFileUploaded(file(target, file), length);
                } else {
                    target.onFileDownloaded(file(target, file), length);
                }
            });
        }
    }
}
