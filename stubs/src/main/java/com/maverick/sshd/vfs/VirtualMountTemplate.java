/*
 * Stand-in for Maverick Legacy SSHD (VirtualMountTemplate), which no registry serves: written from the
 * project's callers, it hands the SSH work to Apache MINA SSHD 2.20.1.
 */
package com.maverick.sshd.vfs;

import com.maverick.sshd.sftp.AbstractFileFactory;

/** A real folder (path) shown at a virtual path (mount), its files given by factory. */
public class VirtualMountTemplate {

    final String mount;
    final String path;
    final AbstractFileFactory factory;

    public VirtualMountTemplate(String mount, String path, AbstractFileFactory factory) {
        this.mount = mount;
        this.path = path;
        this.factory = factory;
    }
}
