package com.ralrodex.common.sync;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs sync tasks one after another on a background thread. Nobody waits for them or sees their
 * outcome.
 */
public class SyncFireAndForgetExecutor {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public static void exec(Runnable task) {
        EXECUTOR.execute(task);
    }
}
