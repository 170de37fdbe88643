package com.xiaomi.gamecenter.sdk.anti.heartbeat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.xiaomi.gamecenter.sdk.anti.MiAntiState;
import com.xiaomi.gamecenter.sdk.anti.appstate.AppStateManager;
import com.xiaomi.gamecenter.sdk.anti.model.AppInfo2;
import com.xiaomi.gamecenter.sdk.anti.model.DeviceInfo;
import com.xiaomi.gamecenter.sdk.anti.model.UserInfo;
import com.xiaomi.gamecenter.sdk.log.Logger;
import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

/**
 * Sends one time report and hands a successful reply to AppStateManager and its monitor.
 */
public class HeartBeatReporter {
    public static Invoker patchInvoker;

    /**
     * The time played since the previous record goes out as deltaTime; a record of another
     * package or user is not used. Returns the new record, or null when the report failed.
     */
    public static ReportRecord reportHeartBeat(Context ctx, int type, ReportRecord record, UserInfo user,
                                               DeviceInfo device, AppInfo2 appInfo, final String packageName) {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(
                new Object[]{ctx, Integer.valueOf(type), record, user, device, appInfo, packageName}, null, patchInvoker,
                true, 505, new Class[]{Context.class, int.class, ReportRecord.class, UserInfo.class, DeviceInfo.class,
                        AppInfo2.class, String.class}, ReportRecord.class);
        if (dispatchResult.handled) {
            return (ReportRecord) dispatchResult.result;
        }
        if (record != null && (!TextUtils.equals(record.getPackageName(), packageName) || user == null
                || !String.valueOf(record.getFuid()).equals(user.getFuid()))) {
            record = null;
        }
        // Same clock as the reportTimeMs TimeReportUploader stamps.
        long deltaTime = record == null ? 0 : Math.max(0, System.nanoTime() / 1000000 - record.getReportTimeMs());
        final ReportRecord newRecord;
        try {
            newRecord = TimeReportUploader.uploadTimeReport(ctx, record, user, device, appInfo, packageName, deltaTime);
        } catch (NumberFormatException e) {
            Logger.error("HeartBeatReporter", "fuid is not numeric: " + e.getMessage());
            return null;
        }
        if (newRecord == null) {
            return null;
        }
        AppStateManager.getInstance().setStateEvent(new ReportWrapper(type, newRecord));
        final MiAntiState state = MiAntiState.fromInt(type);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public static Invoker patchInvoker;

            @Override
            public void run() {
                if (PatchDispatcher.dispatch(new Object[0], this, patchInvoker, false, 506, new Class[0],
                        void.class).handled) {
                    return;
                }
                AppStateManager.getInstance().getMonitor().notifyState(packageName, state, newRecord);
            }
        });
        if (type == ReportWrapper.TYPE_OFFLINE) {
            AntiInfoStore.getInstance().clearRecord(ctx, user, device, packageName);
        }
        return newRecord;
    }
}
