/*
 * Runs submitted tasks on one fixed-size thread pool held by a lazily created singleton.
 * executeRunnable rebuilds the pool if it has been shut down and swallows any Throwable raised
 * while submitting. stop shuts the pool down and clears the singleton, so isExecutorServiceStop
 * reports true until the next getInstance call builds a fresh executor.
 */
package com.networkbench.agent.impl.floatbtnmanager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NBSThreadExecutor {

    private ExecutorService threadExecutor;

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * constructed instance.
     */
    private static volatile NBSThreadExecutor instance = null;

    public static NBSThreadExecutor getInstance() {
        if (instance == null) {
            synchronized (NBSThreadExecutor.class) {
                if (instance == null) {
                    instance = new NBSThreadExecutor();
                }
            }
        }
        return instance;
    }

    private NBSThreadExecutor() {
        initNBSThreadExecutor();
    }

    private void initNBSThreadExecutor() {
        int coreNumber = Runtime.getRuntime().availableProcessors();
        // Four or fewer cores give two threads; eight cores give eight core and eight maximum
        // threads, with extra tasks waiting in the unbounded queue.
        if (coreNumber <= 4) coreNumber = 2;
        threadExecutor = new ThreadPoolExecutor(
                coreNumber,
                coreNumber,
                0L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    public void executeRunnable(Runnable command) {
        try {
            if (threadExecutor != null) {
                // A pool stopped by shutdownNow would reject execute, so a new pool replaces it
                // first.
                if (threadExecutor.isShutdown() || threadExecutor.isTerminated()) {
                    initNBSThreadExecutor();
                }
                threadExecutor.execute(command);
            }
        } catch (Throwable throwable) {
            return;
        }
    }

    public synchronized void stop() {
        threadExecutor.shutdownNow();
        instance = null;
    }

    public static synchronized boolean isExecutorServiceStop() {
        return instance == null;
    }

}
