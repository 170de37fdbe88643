/*
 * Callbacks that ActivityTracker sends to report app foreground and background changes, activity
 * resume and pause, and when no activities remain.
 */
package com.xiaomi.gamecenter.sdk.lifecycle;

import android.app.Activity;

public interface ActivityStateListener {
    void onAppForeground(String appPackage);
    void onAppBackground(String appPackage);
    void onAllActivitiesDestroyed();
	void onActivityResumed(Activity activity);
	void onActivityPaused(Activity activity);
}
