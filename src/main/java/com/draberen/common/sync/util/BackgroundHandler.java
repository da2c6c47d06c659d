package com.draberen.common.sync.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the caller's thread, one job after another on a single shared thread.
 */
public class BackgroundHandler {

    /**
     * Jobs run in the order they were submitted, so a long job delays every later one.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    public static void run(Runnable runnable) {
        sExecutor.execute(runnable);
    }
}
