/*
 * Keeps one process-wide tracker that registers for the Application's activity lifecycle callbacks
 * and turns them into app-level events for its listeners. init must run before addListener,
 * because addListener reads the package name from the stored Application. Start and stop callbacks
 * keep a count of started activities. The changes 0→1 and 1→0 become foreground and background
 * events that carry that package name. Created activities are kept in a list, which is used to
 * report when the last one is destroyed and to finish them all in killApp. Activities whose local
 * class name contains "MiAntiAlertActivity" are left out of the count and of the resume and pause
 * notifications.
 */
package com.xiaomi.gamecenter.sdk.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

import java.util.ArrayList;
import java.util.List;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
	// Hook consulted by PatchDispatcher before each method body runs.
	public static Invoker dispatchInfo;
	/**
	 * Created eagerly at class load, so getInstance always returns this one object.
	 */
	private static final ActivityTracker instance = new ActivityTracker();
	private Application application;
	/**
	 * No duplicate check, so a listener added twice receives each event twice.
	 */
	private List<ActivityStateListener> listeners = new ArrayList<ActivityStateListener>();
	/**
	 * Set when the started count reaches 1 and reset to null when it returns to 0.
	 */
	protected String foregroundPackage;
	/**
	 * Counts started activities minus stopped ones, excluding MiAntiAlertActivity.
	 */
	private int startedCount;
	/**
	 * Null until addListener runs, so a foreground event before then reports a null package.
	 */
	private String packageName;
	private Activity resumedActivity;

	public static ActivityTracker getInstance() {
        return instance;
    }

	/**
	 * The application context is cast to Application and kept. Without this call, addListener
	 * fails on the null field and no lifecycle callbacks arrive.
	 */
	public void init(Context context) {
        if (PatchDispatcher.dispatch(new Object[]{context}, this, dispatchInfo, false, 833, new Class[]{Context.class}, void.class).handled) {
            return;
        }
        application = (Application) context.getApplicationContext();
        application.registerActivityLifecycleCallbacks(this);
    }

    public void addListener(ActivityStateListener listener) {
        if (PatchDispatcher.dispatch(new Object[]{listener}, this, dispatchInfo, false, 834, new Class[]{ActivityStateListener.class}, void.class).handled) {
            return;
        }
        listeners.add(listener);
        // Refreshed on every add, so the value comes from the Application that init stored.
        packageName = application.getPackageName();
    }

    public Activity getResumedActivity() {
        return resumedActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (PatchDispatcher.dispatch(new Object[]{activity, savedInstanceState}, this, dispatchInfo, false, 836, new Class[]{Activity.class, Bundle.class}, void.class).handled) {
            return;
        }
        // Only activities created after init are tracked, and duplicates are not checked.
        activities.add(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (PatchDispatcher.dispatch(new Object[]{activity}, this, dispatchInfo, false, 842, new Class[]{Activity.class}, void.class).handled) {
            return;
        }
        activities.remove(activity);
        Log.d("ActivityLifeCycle", "onActivityDestroyed: " + activity.getClass().getSimpleName());
        // Fires only when the removal leaves the list empty and at least one listener exists.
        // Removing an activity that is not in the list changes nothing.
        if (!activities.isEmpty() || listeners.isEmpty()) {
            return;
        }
        for (ActivityStateListener listener : listeners) {
            listener.onAllActivitiesDestroyed();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (PatchDispatcher.dispatch(new Object[]{activity}, this, dispatchInfo, false, 839, new Class[]{Activity.class}, void.class).handled) {
            return;
        }
        // Cleared before the exclusion check, so pausing an excluded activity also clears the
        // resumed activity.
        resumedActivity = null;
        // MiAntiAlertActivity is not reported to the listeners
        if (activity.getLocalClassName().contains("MiAntiAlertActivity")) {
            return;
        }
        if (listeners.isEmpty()) {
            return;
        }
        for (ActivityStateListener listener : listeners) {
            listener.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (PatchDispatcher.dispatch(new Object[]{activity}, this, dispatchInfo, false, 838, new Class[]{Activity.class}, void.class).handled) {
            return;
        }
        // Recorded even for the excluded activity, which is still skipped when notifying
        // listeners.
        resumedActivity = activity;
        if (activity.getLocalClassName().contains("MiAntiAlertActivity")) {
            return;
        }
        if (listeners.isEmpty()) {
            return;
        }
        for (ActivityStateListener listener : listeners) {
            listener.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (PatchDispatcher.dispatch(new Object[]{activity}, this, dispatchInfo, false, 837, new Class[]{Activity.class}, void.class).handled) {
            return;
        }
        Log.d("ActivityLifeCycle", "onActivityStarted: " + activity.getClass().getSimpleName());
        if (activity.getLocalClassName().contains("MiAntiAlertActivity")) {
            return;
        }
        startedCount++;
        Log.d("ActivityLifeCycle", activity.getClass().getSimpleName() + "  Resumed: " + startedCount);
        // With activities A and B: A starts (1, foreground event), B starts (2, no event), A stops
        // (1), B stops (0, background event).
        if (startedCount == 1) {
            foregroundPackage = packageName;
            if (listeners.isEmpty()) {
                return;
            }
            for (ActivityStateListener listener : listeners) {
                listener.onAppForeground(foregroundPackage);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (PatchDispatcher.dispatch(new Object[]{activity}, this, dispatchInfo, false, 840, new Class[]{Activity.class}, void.class).handled) {
            return;
        }
        Log.d("ActivityLifeCycle", "onActivityStopped: " + activity.getClass().getSimpleName());
        if (activity.getLocalClassName().contains("MiAntiAlertActivity")) {
            return;
        }
        startedCount--;
        Log.d("ActivityLifeCycle", activity.getClass().getSimpleName() + " Stopped: " + startedCount);
        if (startedCount == 0) {
            // The value is captured before clearing, so listeners receive the package that was in
            // the foreground.
            String backgroundPackage = foregroundPackage;
            foregroundPackage = null;
            if (listeners.isEmpty()) {
                return;
            }
            for (ActivityStateListener listener : listeners) {
                listener.onAppBackground(backgroundPackage);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (PatchDispatcher.dispatch(new Object[]{activity, outState}, this, dispatchInfo, false, 841, new Class[]{Activity.class, Bundle.class}, void.class).handled) {
            return;
        }
        Log.d("ActivityLifeCycle", "onActivitySaveInstanceState: " + activity.getClass().getSimpleName());
    }

	/**
	 * Public and shared with the create and destroy callbacks and with killApp.
	 */
	public ArrayList<Activity> activities = new ArrayList<Activity>();
	public void killApp() {
		if (PatchDispatcher.dispatch(new Object[0], this, dispatchInfo, false, 843, new Class[0], void.class).handled) {
            return;
        }
		// Each tracked activity is asked to finish, the list is emptied, and then the current
		// process is killed.
		if(!activities.isEmpty()){
			for(Activity act:activities){
				act.finish();
			}
		}
		activities.clear();
		Process.killProcess(Process.myPid());
	}
}
