/*
 * Stand-in for Maverick Legacy SSHD (LicenseManager), which no registry serves: written from the
 * project's callers, it hands the SSH work to Apache MINA SSHD 2.20.1, which needs no licence.
 */
package com.maverick.nio;

/** Keeps the licence text the project hands over; nothing checks it. */
public class LicenseManager {

    private static volatile String license;

    public static void addLicense(String text) {
        license = text;
    }
}
