package com.xiaomi.gamecenter.sdk.anti;

import android.app.Activity;
import android.content.Context;

import com.xiaomi.gamecenter.sdk.anti.appstate.AdultChecker;
import com.xiaomi.gamecenter.sdk.anti.appstate.AppStateManager;
import com.xiaomi.gamecenter.sdk.anti.model.AppInfo2;
import com.xiaomi.gamecenter.sdk.anti.model.UserInfo;
import com.xiaomi.gamecenter.sdk.lifecycle.ActivityTracker;
import com.xiaomi.gamecenter.sdk.log.Logger;
import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;
import com.xiaomi.gamecenter.sdk.ui.j.message.PopupActivityListener;

/**
 * The SDK's entry to anti-addiction: init at SDK start, then the app and user of a login and
 * start for the game package. The app and user are kept on AppStateManager, so every reader
 * sees the same objects.
 */
public class AntiAddictionHelper {
    /**
     * When a dispatch reports handled, each method below returns the dispatched result at once,
     * and its own body does not run.
     */
    public static Invoker patchInvoker;
    /**
     * Set by the first init; later calls are ignored, because ActivityTracker.init twice would
     * register its callbacks twice.
     */
    private static Context appContext;
    private static AdultChecker checker;

    /**
     * Must run before the game's first activity is created, else foreground and background are
     * never seen. ActivityTracker comes first: AppStateManager's watcher registers with it.
     */
    public static void init(Context context) {
        // A handled dispatch skips the whole init, including the once-only guard, so appContext
        // stays null.
        if (PatchDispatcher.dispatch(new Object[]{context}, null, patchInvoker, true, 488,
                new Class[]{Context.class}, void.class).handled) {
            return;
        }
        if (appContext != null) {
            return;
        }
        // From here on, start and getCurrentActivity treat the SDK as initialized.
        appContext = context.getApplicationContext();
        checker = new AdultChecker(appContext);
        ActivityTracker.getInstance().init(appContext);
        ActivityTracker.getInstance().addListener(new PopupActivityListener());
        // Each init passes a fresh AntiConfig, which always carries the default alert text.
        AppStateManager.getInstance().init(appContext, "SDK_MI_SP_3.4.3", new AntiConfig());
    }

    /**
     * The current activity, or else the application context.
     */
    public static Context getContext() {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[0], null, patchInvoker, true, 489,
                new Class[0], Context.class);
        if (dispatchResult.handled) {
            return (Context) dispatchResult.result;
        }
        Activity activity = getCurrentActivity();
        // Falls back to the application context, which is null before init.
        return activity != null ? activity : appContext;
    }

    /**
     * Null before init.
     */
    public static Activity getCurrentActivity() {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[0], null, patchInvoker, true, 490,
                new Class[0], Activity.class);
        if (dispatchResult.handled) {
            return (Activity) dispatchResult.result;
        }
        // Before init this returns null without calling AppStateManager.
        if (appContext == null) {
            return null;
        }
        return AppStateManager.getInstance().getCurrentActivity();
    }

    public static void setAppInfo(AppInfo2 appInfo) {
        AppStateManager.getInstance().setAppInfo(appInfo);
    }

    public static AppInfo2 getAppInfo() {
        return AppStateManager.getInstance().getAppInfo();
    }

    public static void setUserInfo(UserInfo userInfo) {
        AppStateManager.getInstance().setUserInfo(userInfo);
    }

    public static UserInfo getUserInfo() {
        return AppStateManager.getInstance().getUserInfo();
    }

    /**
     * Starts a fresh session report for the package unless the checker passes it (whitelisted,
     * anti off, or an adult). Ignored before init.
     */
    public static void start(String packageName) {
        if (PatchDispatcher.dispatch(new Object[]{packageName}, null, patchInvoker, true, 491,
                new Class[]{String.class}, void.class).handled) {
            return;
        }
        // A start made before init is logged and dropped. It is not replayed after init.
        if (appContext == null) {
            Logger.info("MiAntiSDK", "not inited, ignore start of " + packageName);
            return;
        }
        // true means the package is exempt, so no foreground state is set for it.
        if (checker.check(packageName)) {
            return;
        }
        AppStateManager.getInstance().setForeground(packageName);
    }
}
