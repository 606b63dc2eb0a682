package com.norsalor.bridgegate;

/**
 * Failure of the BridgeGate client side; the message names what failed (e.g. "CLASSLOAD_FAILURE").
 */
public class BridgeGateException extends Exception {
    /**
     * The message is the only detail carried; no cause is attached.
     */
    public BridgeGateException(String message) {
        super(message);
    }
}
