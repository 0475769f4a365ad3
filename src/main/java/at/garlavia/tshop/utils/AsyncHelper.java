/*
 * Runs tasks on one process-wide cached thread pool shared by all callers, and lets the app shut
 * that pool down.
 */
package at.garlavia.tshop.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AsyncHelper {
    /**
     * Reuses idle threads and starts a new thread whenever none is idle.
     */
    private static final ExecutorService executorService = Executors.newCachedThreadPool();

    public static Future<?> runAsync(Runnable runnable) {
        return executorService.submit(runnable);
    }

    /**
     * After this, runAsync submissions are rejected, because the static pool is never recreated.
     */
    public static void shutdown() {
        executorService.shutdown();
    }
}
