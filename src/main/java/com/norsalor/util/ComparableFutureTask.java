package com.norsalor.util;

import java.util.concurrent.FutureTask;

/**
 * A FutureTask that a priority queue orders by its priority, the highest first.
 */
public class ComparableFutureTask<V> extends FutureTask<V> implements Comparable<ComparableFutureTask<V>> {
    private final int priority;

    public ComparableFutureTask(Runnable runnable, V result, int priority) {
        super(runnable, result);
        this.priority = priority;
    }

    @Override
    public int compareTo(ComparableFutureTask<V> other) {
        // The arguments are reversed so the larger priority sorts first: 8 before 5 before 3.
        // Equal priorities keep no set order.
        return Integer.compare(other.priority, priority);
    }
}
