/*
 * Stand-in for Maverick Legacy SSHD (VirtualFileFactory), which no registry serves: written from the
 * project's callers, it hands the SSH work to Apache MINA SSHD 2.20.1 (MINA's SFTP/SCP serve the home mount's folder).
 */
package com.maverick.sshd.vfs;

import com.maverick.sshd.sftp.AbstractFile;
import com.maverick.sshd.sftp.AbstractFileFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Maps virtual paths to the real folders of its mounts. An absolute path goes to the mount with the longest
 * matching mount path; a relative path is taken from the home mount.
 */
public class VirtualFileFactory implements AbstractFileFactory {

    private final List<VirtualMountTemplate> mounts = new ArrayList<>();

    public VirtualFileFactory(VirtualMountTemplate home, VirtualMountTemplate[] others) {
        mounts.add(home);
        if (others != null) {
            mounts.addAll(List.of(others));
        }
    }

    @Override
    public AbstractFile getFile(String path) throws IOException {
        String p = path == null ? "" : path.replace('\\', '/');
        if (!p.startsWith("/")) {
            p = mounts.get(0).mount + "/" + p;
        }
        p = normalize(p);
        VirtualMountTemplate best = null;
        String bestMount = null;
        for (VirtualMountTemplate m : mounts) {
            String mount = normalize(m.mount);
            boolean under = mount.equals("/") || p.equals(mount) || p.startsWith(mount + "/");
            if (under && (bestMount == null || mount.length() > bestMount.length())) {
                best = m;
                bestMount = mount;
            }
        }
        if (best == null) {
            throw new FileNotFoundException(path + " is not under a mount");
        }
        String rest = p.substring(bestMount.equals("/") ? 1 : Math.min(p.length(), bestMount.length() + 1));
        String real = rest.isEmpty() ? best.path : new File(best.path, rest).getPath();
        return best.factory.getFile(real);
    }

    /** "/a/./b/../c/" -> "/a/c"; ".." never leaves "/". */
    private static String normalize(String path) {
        Deque<String> parts = new ArrayDeque<>();
        for (String s : (path == null ? "" : path.replace('\\', '/')).split("/")) {
            if (s.isEmpty() || s.equals(".")) {
                continue;
            }
            if (s.equals("..")) {
                parts.pollLast();
            } else {
                parts.addLast(s);
            }
        }
        return "/" + String.join("/", parts);
    }
}
