/*
 * Hands each Runnable to one shared single-thread executor, so background jobs run one at a time
 * in the order they were submitted.
 */
package com.bratedex.wireboiler.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the calling thread.
 */
public class BackgroundExecutor {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
