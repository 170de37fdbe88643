/*
 * Runs the anti-addiction heartbeat for one foreground package at a time. startReport and
 * stopReport may run on any thread: they only swap the volatile reportingPackage, cancel pending
 * ONLINE and TICK messages and post the next one. handleMessage sends each report in turn on the
 * private handler thread. Each successful record becomes lastRecord and is passed into the next
 * report.
 */
package com.xiaomi.gamecenter.sdk.anti.heartbeat;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.xiaomi.gamecenter.sdk.anti.AntiAddictionHelper;
import com.xiaomi.gamecenter.sdk.anti.appstate.AppStateManager;
import com.xiaomi.gamecenter.sdk.log.Logger;
import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

/**
 * The foreground session report: ONLINE when a package starts, a TICK after each successful
 * reply until the server sets a limit, and OFFLINE when the session ends. Every report is sent
 * on this scheduler's own thread, which alone reads and writes lastRecord.
 */
public class ReportScheduler implements ReportListener, Handler.Callback {
    /**
     * Given to every PatchDispatcher.dispatch call here; when a dispatch says handled, the method
     * returns at once, and handleMessage returns the dispatcher's result.
     */
    public static Invoker patchInvoker;
    private final Context appContext;
    private final Handler handler;
    /**
     * Set from caller threads and read on the handler thread, hence volatile; null or empty means
     * no session, and handleMessage then drops ONLINE and TICK messages.
     */
    private volatile String reportingPackage;
    /**
     * Last successful record; while it is null no OFFLINE goes out, and it is cleared after
     * OFFLINE so the next session starts without one.
     */
    private ReportRecord lastRecord;

    public ReportScheduler(Context ctx) {
        appContext = ctx.getApplicationContext();
        // One thread per scheduler: messages are handled one at a time, which keeps lastRecord on
        // that thread alone.
        HandlerThread thread = new HandlerThread(ReportScheduler.class.getSimpleName());
        thread.start();
        handler = new Handler(thread.getLooper(), this);
    }

    @Override
    public void startReport(String packageName) {
        startReport(packageName, false);
    }

    /**
     * Needs a user and an app. Without restart, a package already reporting is left as it is.
     */
    public void startReport(String packageName, boolean restart) {
        if (PatchDispatcher.dispatch(new Object[]{packageName, Byte.valueOf(restart ? (byte) 1 : (byte) 0)}, this,
                patchInvoker, false, 507, new Class[]{String.class, boolean.class}, void.class).handled) {
            return;
        }
        if (TextUtils.isEmpty(packageName) || AntiAddictionHelper.getUserInfo() == null
                || AntiAddictionHelper.getAppInfo() == null) {
            return;
        }
        if (!restart && packageName.equals(reportingPackage)) {
            return;
        }
        reportingPackage = packageName;
        // Clearing both types first leaves a single report chain, so a new ONLINE never runs
        // beside ticks of the earlier session.
        handler.removeMessages(ReportWrapper.TYPE_TICK);
        handler.removeMessages(ReportWrapper.TYPE_ONLINE);
        handler.obtainMessage(ReportWrapper.TYPE_ONLINE, packageName).sendToTarget();
        Logger.info("ReportScheduler", packageName + " startReport");
    }

    /**
     * Ends the session; OFFLINE goes out only if a report succeeded. The flag is not used.
     */
    @Override
    public void stopReport(boolean isAutoLogin) {
        if (PatchDispatcher.dispatch(new Object[]{Byte.valueOf(isAutoLogin ? (byte) 1 : (byte) 0)}, this,
                patchInvoker, false, 508, new Class[]{boolean.class}, void.class).handled) {
            return;
        }
        String packageName = reportingPackage;
        reportingPackage = null;
        handler.removeMessages(ReportWrapper.TYPE_TICK);
        handler.removeMessages(ReportWrapper.TYPE_ONLINE);
        if (!TextUtils.isEmpty(packageName)) {
            handler.obtainMessage(ReportWrapper.TYPE_OFFLINE, packageName).sendToTarget();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{msg}, this, patchInvoker, false, 509,
                new Class[]{Message.class}, boolean.class);
        if (dispatchResult.handled) {
            return (Boolean) dispatchResult.result;
        }
        String packageName = (String) msg.obj;
        int type = msg.what;
        if (type == ReportWrapper.TYPE_OFFLINE) {
            if (lastRecord == null) {
                Logger.info("ReportScheduler", "no success report, do not send last");
                return true;
            }
        } else if (TextUtils.isEmpty(reportingPackage)) {
            return true;
        }
        ReportRecord record = HeartBeatReporter.reportHeartBeat(appContext, type, lastRecord,
                AntiAddictionHelper.getUserInfo(), AppStateManager.getInstance().getDeviceInfo(),
                AntiAddictionHelper.getAppInfo(), packageName);
        if (type == ReportWrapper.TYPE_OFFLINE) {
            lastRecord = null;
            return true;
        }
        // No record means the report failed: the same type and package are posted again after one
        // interval, so a failed ONLINE is retried as ONLINE, not as TICK.
        if (record == null) {
            handler.sendMessageDelayed(handler.obtainMessage(type, packageName), HeartBeatReporter.heartBeatIntervalMs);
            return true;
        }
        lastRecord = record;
        // A nonzero retCode or a positive limitType ends the chain; no TICK is posted until
        // startReport runs again.
        if (record.getRetCode() != 0 || record.getLimitType() > 0) {
            Logger.info("ReportScheduler", packageName + " stop ticking: retCode " + record.getRetCode()
                    + ", limitType " + record.getLimitType());
            return true;
        }
        // The next tick comes after the interval or when the left time runs out, whichever is
        // sooner; e.g. an interval of 60000 ms and leftMillis of 20000 give 20000 ms.
        handler.sendMessageDelayed(handler.obtainMessage(ReportWrapper.TYPE_TICK, packageName),
                Math.min(HeartBeatReporter.heartBeatIntervalMs, record.getLeftMillis()));
        return true;
    }
}
