/*
 * A single process-wide instance wraps one cached thread pool; execute runs a task with no handle,
 * while submit returns a Future for waiting, cancelling or reading a thrown exception.
 */
package com.cylara.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The SDK's shared pool for background work.
 */
public final class BackgroundExecutor implements Executor {
    private static final BackgroundExecutor instance = new BackgroundExecutor();
    /**
     * Cached pool: idle threads are reused and new ones are created without bound.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();

    private BackgroundExecutor() {
    }

    public static BackgroundExecutor getInstance() {
        return instance;
    }

    @Override
    public void execute(Runnable task) {
        pool.execute(task);
    }

    public Future<?> submit(Runnable task) {
        return pool.submit(task);
    }
}
