/*
 * Stand-in for Maverick Legacy SSHD (SftpFileAttributes), which no registry serves: written from the
 * project's callers, it hands the SSH work to Apache MINA SSHD 2.20.1.
 */
package com.maverick.sshd;

/** Size and last access time (milliseconds since the epoch) of a file. */
public class SftpFileAttributes {

    private final long size;
    private final long accessedTime;

    public SftpFileAttributes(long size, long accessedTime) {
        this.size = size;
        this.accessedTime = accessedTime;
    }

    public long getSize() {
        return size;
    }

    public long getAccessedTime() {
        return accessedTime;
    }
}
