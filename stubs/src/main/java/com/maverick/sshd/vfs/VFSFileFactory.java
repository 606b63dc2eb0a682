/*
 * Stand-in for Maverick Legacy SSHD (VFSFileFactory), which no registry serves: written from the
 * project's callers, it hands the SSH work to Apache MINA SSHD 2.20.1.
 */
package com.maverick.sshd.vfs;

import com.maverick.sshd.SftpFileAttributes;
import com.maverick.sshd.sftp.AbstractFile;
import com.maverick.sshd.sftp.AbstractFileFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;

/** Files of the local disk, by their real path. */
public class VFSFileFactory implements AbstractFileFactory {

    @Override
    public AbstractFile getFile(String path) throws IOException {
        return new LocalFile(new File(path).getAbsoluteFile().toPath().normalize().toFile());
    }

    private static final class LocalFile implements AbstractFile {

        private final File file;

        LocalFile(File file) {
            this.file = file;
        }

        @Override
        public String getName() {
            return file.getName();
        }

        @Override
        public String getAbsolutePath() {
            return file.getAbsolutePath();
        }

        @Override
        public SftpFileAttributes getAttributes() throws IOException {
            BasicFileAttributes attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
            return new SftpFileAttributes(attrs.size(), attrs.lastAccessTime().toMillis());
        }

        @Override
        public String toString() {
            return file.getAbsolutePath();
        }
    }
}
