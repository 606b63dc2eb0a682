package com.norsalor.bridgegate.cluster;

/**
 * The role a program takes when it joins the BridgeGate server's cluster.
 */
public enum ClusterType {
    /**
     * Its name() is what is sent to the server on join and leave.
     */
    CLIENT
}
