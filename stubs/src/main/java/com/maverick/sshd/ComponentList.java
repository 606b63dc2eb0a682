/*
 * Stand-in for Maverick Legacy SSHD (component lists of SshContext), which no registry serves: written from the
 * project's callers, it hands the SSH work to Apache MINA SSHD 2.20.1 (names of MINA's built-in algorithms).
 */
package com.maverick.sshd;

import java.util.ArrayList;
import java.util.List;

/** The algorithm names an SshContext offers, in preference order. */
public class ComponentList {

    private final List<String> names;

    ComponentList(List<String> names) {
        this.names = new ArrayList<>(names);
    }

    /** Stops offering name; IllegalArgumentException when it is not offered. */
    public synchronized void remove(String name) {
        if (!names.remove(name)) {
            throw new IllegalArgumentException(name + " is not a supported component");
        }
    }

    public synchronized String[] names() {
        return names.toArray(new String[0]);
    }
}
