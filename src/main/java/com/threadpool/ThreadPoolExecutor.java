package com.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's one pool for work off the main thread.
 */
public class ThreadPoolExecutor {

    private static ExecutorService pool;

    public static synchronized ExecutorService getThreadPool() {
        if (pool == null) {
            pool = Executors.newCachedThreadPool();
        }
        return pool;
    }
}
