/*
 * Lets prioritised work reach a PriorityBlockingQueue as ComparableFutureTask objects, which that
 * queue orders through compareTo.
 */
package com.norsalor.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A ThreadPoolExecutor whose submit keeps a ComparableFutureTask as it is, so that a PriorityBlockingQueue can order it.
 */
public class PriorityExecutor extends ThreadPoolExecutor {
    public PriorityExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
            BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        // submit(Runnable) would otherwise wrap the task in a plain FutureTask, which is not
        // Comparable and makes a PriorityBlockingQueue throw ClassCastException. Returning the
        // task keeps its priority, and value is ignored in favour of the task's own result.
        if (runnable instanceof ComparableFutureTask) {
            return (RunnableFuture<T>) runnable;
        }
        return super.newTaskFor(runnable, value);
    }
}
