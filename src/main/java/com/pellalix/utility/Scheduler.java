package com.pellalix.utility;

import android.os.Handler;
import android.os.Looper;

public final class Scheduler {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Posts the task to the main thread's queue, even when called from the main thread.
     */
    public static void runOnMainThread(Runnable task) {
        // Never runs the task inline: a caller on the main thread goes on before the task runs.
        mainHandler.post(task);
    }
}
