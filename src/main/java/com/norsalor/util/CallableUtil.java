package com.norsalor.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class CallableUtil {
    /**
     * Daemon threads, so a call still running after its time-out never keeps the JVM alive.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "CallableUtil-timeout");
        t.setDaemon(true);
        return t;
    });

    /**
     * The callable's value, or a TimeoutException when it takes longer than ms (the call is then cancelled).
     */
    public static <T> T timeout(long ms, Callable<T> callable) throws Exception {
        Future<T> future = executor.submit(callable);
        try {
            return future.get(ms, TimeUnit.MILLISECONDS);
        } finally {
            // This also runs after a normal return, where cancelling a finished task does nothing.
            // On a time-out it interrupts the worker.
            future.cancel(true);
        }
    }
}
