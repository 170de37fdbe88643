/*
 * Singleton that joins an app-state watcher to two reporting strategies and a monitor. init keeps
 * the application context and starts a ServiceWatcher whose listener is the stateCallback field.
 * On each transition the callback stops both strategies for the package that leaves and notifies
 * the monitor on the main thread. For the package that arrives, it restarts background reporting
 * and then either reuses the last limiting report or starts foreground reporting. notifyForeground
 * and setForeground are gated by shouldHandle, and each non-trivial method first offers its call
 * to PatchDispatcher and returns that result when it is marked handled.
 */
package com.xiaomi.gamecenter.sdk.anti.appstate;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.xiaomi.gamecenter.sdk.anti.AntiController;
import com.xiaomi.gamecenter.sdk.anti.AntiMonitor;
import com.xiaomi.gamecenter.sdk.anti.DefaultAntiMonitor;
import com.xiaomi.gamecenter.sdk.anti.MiAntiState;
import com.xiaomi.gamecenter.sdk.anti.heartbeat.HeartBeatReporter;
import com.xiaomi.gamecenter.sdk.anti.heartbeat.ReportListener;
import com.xiaomi.gamecenter.sdk.anti.heartbeat.ReportRecord;
import com.xiaomi.gamecenter.sdk.anti.heartbeat.ReportScheduler;
import com.xiaomi.gamecenter.sdk.anti.heartbeat.ReportWrapper;
import com.xiaomi.gamecenter.sdk.anti.AntiConfig;
import com.xiaomi.gamecenter.sdk.anti.model.AppInfo2;
import com.xiaomi.gamecenter.sdk.anti.model.DeviceInfo;
import com.xiaomi.gamecenter.sdk.anti.model.UserInfo;
import com.xiaomi.gamecenter.sdk.log.Logger;
import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * App state watcher, will start watching App State and drive reporting on foreground/background changes.
 */
public class AppStateManager {
	/**
	 * Passed to PatchDispatcher by the outer class's methods; each call site supplies its own
	 * integer key, arguments and signature alongside it.
	 */
	public static Invoker descriptor;
	/**
	 * Built eagerly; the private constructor keeps it the only instance.
	 */
	private static final AppStateManager instance = new AppStateManager();
	private Context appContext;
	private AppStateWatcher watcher;
	private String sdkVersion;
	/**
	 * Package names that shouldHandle rejects; the synchronized wrapper makes each add, remove and
	 * contains lock the set.
	 */
	private Set<String> whitelist = Collections.synchronizedSet(new HashSet<String>());
	private AntiChecker checker;
	/**
	 * Installed on the watcher in startWatching; either argument may be empty, and each non-empty
	 * side is handled on its own, the background side first.
	 */
	private AppStateListener stateCallback = new AppStateListener() {
		public static Invoker invoker;

		@Override
		public void onStateChanged(final String backgroundPackage, final String foregroundPackage) {
			if (PatchDispatcher.dispatch(new Object[] { backgroundPackage, foregroundPackage }, this, invoker, false, 416, new Class[] { String.class, String.class }, void.class).handled) {
				return;
			}

			// 后台部分
			if (!TextUtils.isEmpty(backgroundPackage)) {
				// Both strategies are stopped with false before the package that leaves is
				// reported as backgrounded.
				getForegroundStrategy(AppStateManager.this).stopReport(false);
				getBackgroundStrategy(AppStateManager.this).stopReport(false);

				AntiController.getInstance().onBackground();
				// Posting queues the notification on the main looper instead of running it inside
				// this callback.
				mainHandler.post(new Runnable() {
					public static Invoker invoker;

					@Override
					public void run() {
						if (PatchDispatcher.dispatch(new Object[0], this, invoker, false, 417, new Class[0], void.class).handled) {
							return;
						}

						monitor.notifyState(backgroundPackage, MiAntiState.STATE_APP_BACKGROUND, new ReportRecord(backgroundPackage));
					}
				});
			}

			// 前台部分
			if (!TextUtils.isEmpty(foregroundPackage)) {
				// Background reporting restarts for every package that arrives, before the checker
				// decides whether foreground handling applies.
				getBackgroundStrategy(AppStateManager.this).startReport(foregroundPackage);

				AntiController.getInstance().onForeground();
				// Foreground handling runs only when the checker returns false for the package.
				if (!checker.check(foregroundPackage)) {
					// A stored report whose record has a positive limit type counts as blocked,
					// and a null report counts as not blocked; for example, limit type 0 gives
					// false and 2 gives true.
					boolean blocked = lastReport != null && lastReport.getRecord().getLimitType() > 0;

					// 如果已经进入防沉迷状态, 利用已有的ReportRecord
					if (blocked) {
						// 通知就行了
						monitor.notifyState(foregroundPackage, MiAntiState.fromInt(lastReport.getType()), lastReport.getRecord());
					} else {
						// 当做未防沉迷处理，开启上报
						getForegroundStrategy(AppStateManager.this).startReport(foregroundPackage);
					}

					// Posted in both branches, so a blocked package gets the immediate limit-state
					// notification first and the foreground notification later on the main thread.
					mainHandler.post(new Runnable() {
						public static Invoker invoker;

						@Override
						public void run() {
							if (PatchDispatcher.dispatch(new Object[0], this, invoker, false, 418, new Class[0], void.class).handled) {
								return;
							}

							monitor.notifyState(foregroundPackage, MiAntiState.STATE_APP_FOREGROUND, new ReportRecord(foregroundPackage));
						}
					});
				}
			}
		}
	};
	/**
	 * Replaced on every startWatching call; getMonitor returns null before that.
	 */
	private AntiMonitor monitor;
	/**
	 * Bound to the main looper so posted notifications run on the main thread.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Fallback for getCurrentActivity when the watcher reports no top activity.
	 */
	private Activity activity;

	private AppInfo2 appInfo;
	private DeviceInfo deviceInfo;
	private UserInfo userInfo;
	/**
	 * Set from outside; the state callback reads it to decide whether the package that arrives is
	 * already limited.
	 */
	private ReportWrapper lastReport;
	private ReportListener foregroundStrategy;

	/**
	 * Checks only that a watcher has been set, by init or otherwise, and throws
	 * IllegalStateException if not.
	 */
	private void ensureInit() {
		if (PatchDispatcher.dispatch(new Object[0], this, descriptor, false, 409, new Class[0], void.class).handled) {
			return;
		}

		if (watcher == null) {
			throw new IllegalStateException("should call MiAntiSDK.init first or use MiAntiSDK.setAppStateWatcher to use your owen !!!");
		}
	}

	/**
	 * Created once with appContext, which init sets, and reused for every later call.
	 */
	private ReportListener foregroundStrategy() {
		DispatchResult result = PatchDispatcher.dispatch(new Object[0], this, descriptor, false, 412, new Class[0], ReportListener.class);
		if (result.handled) {
			return (ReportListener) result.result;
		}

		if (foregroundStrategy == null) {
			foregroundStrategy = new ReportScheduler(appContext);
		}
		return foregroundStrategy;
	}

	private ReportListener backgroundStrategy;

	/**
	 * Creates a HeartBeatReporter once and reuses it for every later call.
	 */
	private ReportListener backgroundStrategy() {
		DispatchResult result = PatchDispatcher.dispatch(new Object[0], this, descriptor, false, 413, new Class[0], ReportListener.class);
		if (result.handled) {
			return (ReportListener) result.result;
		}

		if (backgroundStrategy == null) {
			backgroundStrategy = new HeartBeatReporter(appContext);
		}
		return backgroundStrategy;
	}

	/**
	 * Static so the anonymous listener can reach the strategy through the manager; it passes null
	 * as the dispatch receiver and falls back to the instance getter.
	 */
	static ReportListener getForegroundStrategy(AppStateManager manager) {
		DispatchResult result = PatchDispatcher.dispatch(new Object[] { manager }, null, descriptor, true, 414, new Class[] { AppStateManager.class }, ReportListener.class);
		if (result.handled) {
			return (ReportListener) result.result;
		}

		return manager.foregroundStrategy();
	}

	static ReportListener getBackgroundStrategy(AppStateManager manager) {
		DispatchResult result = PatchDispatcher.dispatch(new Object[] { manager }, null, descriptor, true, 415, new Class[] { AppStateManager.class }, ReportListener.class);
		if (result.handled) {
			return (ReportListener) result.result;
		}

		return manager.backgroundStrategy();
	}

	public static AppStateManager getInstance() {
		return instance;
	}

	private AppStateManager() {}

	/**
	 * The checker is created only once, so a checker that is already set is kept. The listener is
	 * set before start so no state change fired during start is missed. The return value is
	 * whatever start reports.
	 */
	private boolean startWatching(Context context, AntiConfig config, AppStateWatcher watcher) {
		DispatchResult result = PatchDispatcher.dispatch(new Object[] { context, config, watcher }, this, descriptor, false, 411, new Class[] { Context.class, AntiConfig.class, AppStateWatcher.class }, boolean.class);
		if (result.handled) {
			return (Boolean) result.result;
		}

		if (checker == null) {
			checker = new AdultChecker(context);
		}
		this.watcher = watcher;
		watcher.setListener(stateCallback);
		// Created after the listener is attached, so each call to startWatching replaces any
		// earlier monitor.
		monitor = new DefaultAntiMonitor(context, config);
		return watcher.start();
	}

	/**
	 * Returns true only when the package is not whitelisted, AntiConfig.enabled is set, the user
	 * switch is on and the package equals the watcher's top package; checks run in that order and
	 * stop at the first failure, so a whitelisted package returns false without reading the config
	 * or the watcher.
	 */
	private boolean shouldHandle(String pkg) {
		DispatchResult result = PatchDispatcher.dispatch(new Object[] { pkg }, this, descriptor, false, 400, new Class[] { String.class }, boolean.class);
		if (result.handled) {
			return (Boolean) result.result;
		}

		// Runs on every call, before any check, so background reporting starts even when the
		// method returns false.
		backgroundStrategy().startReport(pkg);
		if (isWhitelisted(pkg)) {
			return false;
		}
		if (!AntiConfig.enabled) {
			return false;
		}
		if (!isSwitchOn()) {
			return false;
		}
		if (!TextUtils.equals(pkg, getTopPackage())) {
			return false;
		}
		// When no watcher is set this throws rather than returning false.
		ensureInit();
		return true;
	}

	public AppInfo2 getAppInfo() {
		return appInfo;
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public String getSdkVersion() {
		return sdkVersion;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setDeviceInfo(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public void setAppInfo(AppInfo2 appInfo) {
		this.appInfo = appInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public void setLastReport(ReportWrapper lastReport) {
		this.lastReport = lastReport;
	}

	public void notifyForeground(String pkg) {
		if (PatchDispatcher.dispatch(new Object[] { pkg }, this, descriptor, false, 398, new Class[] { String.class }, void.class).handled) {
			return;
		}

		// Only foreground reporting is conditional here; shouldHandle has already started
		// background reporting.
		if (shouldHandle(pkg)) {
			foregroundStrategy().startReport(pkg);
		}
	}

	public void setEnabled(boolean enabled) {
		if (PatchDispatcher.dispatch(new Object[] { new Byte(enabled ? (byte) 1 : (byte) 0) }, this, descriptor, false, 401, new Class[] { boolean.class }, void.class).handled) {
			return;
		}

		// Throws before either strategy is touched when no watcher is set; the same flag goes to
		// both strategies' stopReport.
		ensureInit();
		foregroundStrategy().stopReport(enabled);
		backgroundStrategy().stopReport(enabled);
	}

	public boolean init(Context context, String sdkVersion, AntiConfig config) {
		DispatchResult result = PatchDispatcher.dispatch(new Object[] { context, sdkVersion, config }, this, descriptor, false, 397, new Class[] { Context.class, String.class, AntiConfig.class }, boolean.class);
		if (result.handled) {
			return (Boolean) result.result;
		}

		// A non-null application context marks the manager as initialised, so repeat calls log and
		// return true without restarting the watcher or changing the stored version.
		if (appContext != null) {
			Logger.info("MiAntiSDK", "inited, ignore!");
			return true;
		}

		// The application context is kept, while startWatching still receives the caller's context
		// for the checker and monitor.
		appContext = context.getApplicationContext();
		this.sdkVersion = sdkVersion;
		return startWatching(context, config, new ServiceWatcher(appContext));
	}

	public void setForeground(String pkg) {
		if (PatchDispatcher.dispatch(new Object[] { pkg }, this, descriptor, false, 399, new Class[] { String.class }, void.class).handled) {
			return;
		}

		if (shouldHandle(pkg)) {
			// The two-argument startReport is available only on ReportScheduler, so with any other
			// foreground strategy this call does nothing beyond shouldHandle's background start.
			if (foregroundStrategy() instanceof ReportScheduler) {
				((ReportScheduler) foregroundStrategy()).startReport(pkg, true);
			}
		}
	}

	public void stop() {
		if (PatchDispatcher.dispatch(new Object[0], this, descriptor, false, 403, new Class[0], void.class).handled) {
			return;
		}

		// Delegates to the watcher, which must already be set by init or otherwise.
		watcher.finishActivities();
	}

	public void addWhitelisted(String pkg) {
		if (PatchDispatcher.dispatch(new Object[] { pkg }, this, descriptor, false, 406, new Class[] { String.class }, void.class).handled) {
			return;
		}

		whitelist.add(pkg);
	}

	/**
	 * The top package comes from the watcher, so it is only valid after init.
	 */
	public String getTopPackage() {
		DispatchResult result = PatchDispatcher.dispatch(new Object[0], this, descriptor, false, 404, new Class[0], String.class);
		if (result.handled) {
			return (String) result.result;
		}

		return watcher.getTopPackage();
	}

	public void removeWhitelisted(String pkg) {
		if (PatchDispatcher.dispatch(new Object[] { pkg }, this, descriptor, false, 407, new Class[] { String.class }, void.class).handled) {
			return;
		}

		whitelist.remove(pkg);
	}

	public Activity getCurrentActivity() {
		DispatchResult result = PatchDispatcher.dispatch(new Object[0], this, descriptor, false, 405, new Class[0], Activity.class);
		if (result.handled) {
			return (Activity) result.result;
		}

		Activity topActivity = watcher.getTopActivity();
		// The watcher's top activity wins; the activity given to setActivity is used only when the
		// watcher returns null.
		return topActivity == null ? activity : topActivity;
	}

	public boolean isWhitelisted(String pkg) {
		DispatchResult result = PatchDispatcher.dispatch(new Object[] { pkg }, this, descriptor, false, 408, new Class[] { String.class }, boolean.class);
		if (result.handled) {
			return (Boolean) result.result;
		}

		return whitelist.contains(pkg);
	}

	/**
	 * A missing user counts as off. Otherwise the switch is on when the user is not restricted,
	 * or is restricted but allowed.
	 */
	public boolean isSwitchOn() {
		DispatchResult result = PatchDispatcher.dispatch(new Object[0], this, descriptor, false, 410, new Class[0], boolean.class);
		if (result.handled) {
			return (Boolean) result.result;
		}

		// getInstance() returns this same object, since the instance is the only one.
		UserInfo user = getInstance().getUserInfo();
		return user != null && (!user.isVisitor() || user.isAllowed());
	}

	/**
	 * Null until startWatching has run.
	 */
	public AntiMonitor getMonitor() {
		return monitor;
	}
}
