/*
 * Holds a process-wide TaskExecutors whose callback executor is handed out to callers. It also
 * defines an Executor that runs tasks on the main thread through a main-looper Handler.
 * getInstance creates the shared instance lazily, with a recheck under the class lock.
 */
package com.xiaomi.gamecenter.sdk.threads;

import android.os.Handler;
import android.os.Looper;

import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutors {
    public static Invoker hookDispatcher;
    /**
     * Created on the first getInstance call that is not handled by dispatch, then reused.
     */
    private static TaskExecutors instance;
    private final Executor callbackExecutor;

    public static class MainThreadExecutor implements Executor {
        public static Invoker hookDispatcher;
        /**
         * Bound to the main looper, so posted runnables run on the UI thread whichever thread
         * calls execute.
         */
        private Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable runnable) {
            if (!PatchDispatcher.dispatch(new Object[]{runnable}, this, hookDispatcher, false, 1086, new Class[]{Runnable.class}, Void.TYPE).handled) {
                // Returns at once. The runnable runs later in the main thread's queue.
                this.handler.post(runnable);
            }
        }
    }

    public static TaskExecutors getInstance() {
        DispatchResult result = PatchDispatcher.dispatch(new Object[0], null, hookDispatcher, true, 1084, new Class[0], TaskExecutors.class);
        if (result.handled) {
            return (TaskExecutors) result.result;
        }
        if (instance == null) {
            synchronized (TaskExecutors.class) {
                // Rechecked under the lock so that two threads racing past the first check create
                // only one instance.
                if (instance == null) {
                    instance = new TaskExecutors();
                }
            }
        }
        return instance;
    }

    public TaskExecutors() {
        // The callback executor here is a cached pool, which makes new threads as needed and
        // reuses idle ones.
        this(Executors.newSingleThreadExecutor(), Executors.newFixedThreadPool(3), new MainThreadExecutor(), Executors.newCachedThreadPool());
    }

    public TaskExecutors(ExecutorService singleThreadExecutor, ExecutorService fixedPoolExecutor, Executor mainThreadExecutor, Executor callbackExecutor) {
        this.callbackExecutor = callbackExecutor;
    }

    public Executor getCallbackExecutor() {
        // Every caller of the shared instance gets the same executor, so callbacks from different
        // callers share one pool.
        return this.callbackExecutor;
    }
}
