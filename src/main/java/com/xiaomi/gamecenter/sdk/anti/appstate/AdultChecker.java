/*
 * Decides whether a package may continue. check returns true when the package is whitelisted, when
 * AntiConfig.enabled is false, or when the current user is not restricted, and false otherwise.
 * isRestricted reads the user from AppStateManager and flags users who are unverified or minors.
 * Each method first offers the call to PatchDispatcher and returns the dispatcher's result when it
 * reports the call as handled.
 */
package com.xiaomi.gamecenter.sdk.anti.appstate;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.gamecenter.sdk.anti.AntiConfig;
import com.xiaomi.gamecenter.sdk.anti.model.UserInfo;
import com.xiaomi.gamecenter.sdk.log.Logger;
import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

public class AdultChecker implements AntiChecker {
    public static Invoker sDispatcher;

    public AdultChecker(Context context) {
        context.getPackageManager();
    }

    @Override
    public boolean check(String packageName) {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{packageName}, this, sDispatcher, false, 395, new Class[]{String.class}, Boolean.TYPE);
        if (dispatchResult.handled) {
            return (Boolean) dispatchResult.result;
        }
        if (AppStateManager.getInstance().isWhitelisted(packageName)) {
            return true;
        }
        if (!AntiConfig.enabled) {
            Logger.info("MiAntiSDK", packageName + " anti not enabled");
            return true;
        }
        if (!isRestricted(packageName)) {
            Logger.info("MiAntiSDK", packageName + " user is adult");
            return true;
        }
        Logger.info("MiAntiSDK", packageName + " anti enabled");
        return false;
    }

    public boolean isRestricted(String packageName) {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{packageName}, this, sDispatcher, false, 396, new Class[]{String.class}, Boolean.TYPE);
        if (dispatchResult.handled) {
            return (Boolean) dispatchResult.result;
        }
        UserInfo user = AppStateManager.getInstance().getUserInfo();
        // With no user set, or a user with an empty fuid, nothing is restricted, so check lets the
        // package through.
        if (user == null) {
            Logger.info("MiAntiSDK", "user not set");
            return false;
        }
        if (TextUtils.isEmpty(user.getFuid())) {
            return false;
        }
        // For example, a verified adult is not restricted, while an unverified user is restricted
        // whatever isMinor returns.
        if (!user.isVerified() || user.isMinor()) {
            return true;
        }
        return false;
    }
}
