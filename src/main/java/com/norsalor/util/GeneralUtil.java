package com.norsalor.util;

public class GeneralUtil {
    /**
     * The value, or orElse when it is null.
     */
    public static <T> T getOrElse(T value, T orElse) {
        // When both are null, null is returned.
        return value != null ? value : orElse;
    }
}
