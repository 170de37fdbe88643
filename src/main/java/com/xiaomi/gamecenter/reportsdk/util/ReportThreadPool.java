/*
 * Lazily creates one shared pair of thread pools for report work: a main pool and a background
 * pool, both fed from unbounded queues. getInstance uses double-checked locking on the volatile
 * instance field, so only one pair is ever built.
 */
package com.xiaomi.gamecenter.reportsdk.util;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ReportThreadPool {
    public volatile static ReportThreadPool instance = null;
    public ExecutorService executor; // 状态上报相关的工作线程池
    public ExecutorService backgroundExecutor; // 状态上报相关的工作线程池

    public ReportThreadPool() {
        // Because the LinkedBlockingQueue is unbounded, the pool stays at its 5 core threads and
        // never reaches the maximum of 10; extra tasks wait in the queue.
        executor = new ThreadPoolExecutor(5, 10, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // Fixed at 3 threads. Idle threads are not timed out, because core threads are kept by
        // default.
        backgroundExecutor = new ThreadPoolExecutor(3, 3, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

    public static ReportThreadPool getInstance() {
        if (instance == null) {
            synchronized (ReportThreadPool.class) {
                if (instance == null) {
                    instance = new ReportThreadPool();
                }
            }
        }

        return instance;
    }

    public void execute(Runnable r) {
        // A null runnable is logged and dropped instead of being passed to the executor, whose
        // execute rejects null.
        if (r == null) {
            Log.e("reportThreadPool", "execute: null");
        } else {
            executor.execute(r);
        }
    }

    public void executeBackground(Runnable r) {
        if (r == null) {
            Log.e("reportThreadPool", "execute: null");
        } else {
            backgroundExecutor.execute(r);
        }
    }
}
