/*
 * Static helpers that look up the log4j2 logger named after the given class on each call and log
 * through it.
 */
package com.norsalor.util.log;

import java.util.function.Supplier;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;

/**
 * Logging through log4j2, by the class that logs.
 */
public class Log {
    public static void info(Class<?> c, String message) {
        LogManager.getLogger(c).info(message);
    }

    public static void debug(Class<?> c, String message) {
        LogManager.getLogger(c).debug(message);
    }

    public static void debug(Class<?> c, Throwable t) {
        // The throwable's message becomes the log text, and passing the throwable adds its stack
        // trace.
        LogManager.getLogger(c).debug(t.getMessage(), t);
    }

    public static void debug(Class<?> c, Supplier<?> message) {
        // log4j calls the supplier only when debug is enabled, so a costly message is built only
        // then.
        LogManager.getLogger(c).debug(message::get);
    }

    public static void error(Class<?> c, String message, Throwable t) {
        LogManager.getLogger(c).error(message, t);
    }

    /**
     * True when the class's logger logs at this level.
     */
    public static boolean isGreaterOrEqual(Class<?> c, Level level) {
        return LogManager.getLogger(c).isEnabled(level);
    }
}
