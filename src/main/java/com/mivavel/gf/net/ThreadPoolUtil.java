/*
 * Runs HttpUtil's requests on a shared pool of background threads.
 */
package com.mivavel.gf.net;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The background threads that HttpUtil's requests run on. The threads are daemons, so an idle pool
 * does not keep the process alive.
 */
public class ThreadPoolUtil {
    /**
     * The pool has at most 5 threads; any further tasks wait in the pool's unbounded queue until a
     * thread is free.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(5, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            // Every thread gets the same name, which makes them easy to spot in a thread dump.
            Thread thread = new Thread(r, "gf-http");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void execute(Runnable runnable) {
        POOL.execute(runnable);
    }
}
