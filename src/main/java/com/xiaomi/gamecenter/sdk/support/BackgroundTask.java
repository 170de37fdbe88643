package com.xiaomi.gamecenter.sdk.support;

import android.os.Handler;
import android.os.HandlerThread;

public class BackgroundTask {
    private static BackgroundTask instance;
    private static HandlerThread thread;
    private static Handler handler;

    private BackgroundTask() {
    }

    public static BackgroundTask getInstance() {
        if (null == instance) {
            synchronized (BackgroundTask.class) {
                if (null == instance) {
                    if (null == thread) {
                        thread = new HandlerThread("backgroundtask");
                    }
                    thread.start();
                    handler = new Handler(thread.getLooper());
                    instance = new BackgroundTask();
                }
            }
        }
        return instance;
    }

    public void post(Runnable command) {
        if (null != handler) {
            handler.post(command);
        }
    }
}
