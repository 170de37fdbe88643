/*
 * Tracks foreground and background switches reported by ActivityTracker and forwards them to the
 * AppStateListener on a dedicated HandlerThread. The constructor registers the activity listener,
 * but the handler it posts to is created only in start(). start() must therefore run before the
 * tracker reports a foreground or background change. topPackage is updated immediately on the
 * caller's thread, while the listener call is queued and runs later on the service_watcher thread.
 * Each method first offers the call to PatchDispatcher and skips its body when the dispatcher
 * reports it handled.
 */
package com.xiaomi.gamecenter.sdk.anti.appstate;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.xiaomi.gamecenter.sdk.lifecycle.ActivityStateListener;
import com.xiaomi.gamecenter.sdk.lifecycle.ActivityTracker;
import com.xiaomi.gamecenter.sdk.log.Logger;
import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

public class ServiceWatcher extends BaseAppStateWatcher {
    /**
     * The dispatcher for this class's own methods, separate from the inherited sDispatcher and
     * from the nested classes' dispatchers.
     */
    public static Invoker sDispatcher2;
    private HandlerThread watcherThread;
    private Handler handler;
    /**
     * Resumed and paused events are ignored; only app-level foreground, background and
     * all-destroyed events act.
     */
    private ActivityStateListener activityListener = new ActivityStateListener() {
        public static Invoker sDispatcher;

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onAppForeground(final String packageName) {
            if (PatchDispatcher.dispatch(new Object[]{packageName}, this, sDispatcher, false, 423, new Class[]{String.class}, Void.TYPE).handled) {
                return;
            }
            // Set before posting, so getTopPackage returns the new package even before the
            // listener has run.
            ServiceWatcher.this.topPackage = packageName;
            handler.post(new Runnable() {
                public static Invoker sDispatcher;

                @Override
                public void run() {
                    if (PatchDispatcher.dispatch(new Object[0], this, sDispatcher, false, 426, new Class[0], Void.TYPE).handled) {
                        return;
                    }
                    Logger.info("MiAntiSDK", packageName + " go foreground");
                    // A null background argument marks this as a foreground-only change.
                    getListener().onStateChanged(null, packageName);
                }
            });
        }

        @Override
        public void onAppBackground(final String packageName) {
            if (PatchDispatcher.dispatch(new Object[]{packageName}, this, sDispatcher, false, 424, new Class[]{String.class}, Void.TYPE).handled) {
                return;
            }
            // Any background event clears the top package, whichever package it names.
            ServiceWatcher.this.topPackage = null;
            handler.post(new Runnable() {
                public static Invoker sDispatcher;

                @Override
                public void run() {
                    if (PatchDispatcher.dispatch(new Object[0], this, sDispatcher, false, 427, new Class[0], Void.TYPE).handled) {
                        return;
                    }
                    Logger.info("MiAntiSDK", packageName + " go background");
                    getListener().onStateChanged(packageName, null);
                }
            });
        }

        @Override
        public void onAllActivitiesDestroyed() {
            if (PatchDispatcher.dispatch(new Object[0], this, sDispatcher, false, 425, new Class[0], Void.TYPE).handled) {
                return;
            }
            // Once the tracker has no activities left, the whole app is killed through
            // ActivityTracker.
            ActivityTracker.getInstance().killApp();
        }
    };

    public ServiceWatcher(Context context) {
        super(context);
        ActivityTracker.getInstance().addListener(activityListener);
    }

    @Override
    public boolean start() {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[0], this, sDispatcher2, false, 420, new Class[0], Boolean.TYPE);
        if (dispatchResult.handled) {
            return (Boolean) dispatchResult.result;
        }
        // HandlerThread.getLooper blocks until the looper is ready, so the Handler can be bound to
        // it right after start.
        watcherThread = new HandlerThread("service_watcher");
        watcherThread.start();
        handler = new Handler(watcherThread.getLooper());
        return true;
    }

    @Override
    public void finishActivities() {
        if (PatchDispatcher.dispatch(new Object[0], this, sDispatcher2, false, 421, new Class[0], Void.TYPE).handled) {
            return;
        }
        // Finishes each tracked activity, then clears the tracker's list directly so it no longer
        // holds them.
        for (Activity activity : ActivityTracker.getInstance().activities) {
            activity.finish();
        }
        ActivityTracker.getInstance().activities.clear();
    }

    @Override
    public Activity getTopActivity() {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[0], this, sDispatcher2, false, 419, new Class[0], Activity.class);
        if (dispatchResult.handled) {
            return (Activity) dispatchResult.result;
        }
        return ActivityTracker.getInstance().getResumedActivity();
    }
}
