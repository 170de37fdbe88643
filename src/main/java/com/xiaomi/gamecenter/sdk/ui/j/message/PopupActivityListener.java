package com.xiaomi.gamecenter.sdk.ui.j.message;

import android.app.Activity;

import com.xiaomi.gamecenter.sdk.lifecycle.ActivityStateListener;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

/**
 * Keeps the message popup on the game's foreground Activity: each resumed Activity becomes the
 * popup's context and frame. Registered with ActivityTracker when the SDK starts.
 */
public class PopupActivityListener implements ActivityStateListener {

    public static Invoker patchRedirect;

    @Override
    public void onActivityResumed(Activity activity) {
        if (PatchDispatcher.dispatch(new Object[]{activity}, this, patchRedirect, false, 3316,
                new Class[]{Activity.class}, Void.TYPE).handled) {
            return;
        }
        // Both calls run on every resume, including a return to the same activity.
        MessagePopupManager.getInstance().setContext(activity);
        MessagePopupManager.getInstance().attachToActivity(activity);
    }

    /**
     * Only resume matters here; every other callback does nothing.
     */
    @Override
    public void onAppForeground(String appPackage) {
    }

    @Override
    public void onAppBackground(String appPackage) {
    }

    @Override
    public void onAllActivitiesDestroyed() {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }
}
