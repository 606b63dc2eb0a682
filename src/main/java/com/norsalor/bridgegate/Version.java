/*
 * Fixed version and build strings; getVersionBuild joins them as "1.0 build 1".
 */
package com.norsalor.bridgegate;

/**
 * Version and build of this BridgeGate release.
 */
public class Version {
    private static final String VERSION = "1.0";
    private static final String BUILD = "1";

    public static String getVersion() {
        return VERSION;
    }

    public static String getBuild() {
        return BUILD;
    }

    public static String getVersionBuild() {
        return VERSION + " build " + BUILD;
    }
}
