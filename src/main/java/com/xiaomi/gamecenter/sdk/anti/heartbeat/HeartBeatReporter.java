/*
 * Runs the heartbeat chain for one package at a time. startReport sets reportingPackage and queues
 * an ONLINE message on its own HandlerThread, and handleMessage turns each ONLINE or TICK message
 * into a ReportTask and each OFFLINE message into an OfflineReportTask on a cached pool. A
 * successful ReportTask stores the reply in pendingRecords and queues the next TICK. stopReport
 * queues one OFFLINE from the stored record and clears the rest. Every method first offers the
 * call to PatchDispatcher and returns its result when it is handled.
 */
package com.xiaomi.gamecenter.sdk.anti.heartbeat;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.xiaomi.gamecenter.sdk.anti.AntiAddictionHelper;
import com.xiaomi.gamecenter.sdk.anti.MiAntiState;
import com.xiaomi.gamecenter.sdk.anti.appstate.AppStateManager;
import com.xiaomi.gamecenter.sdk.anti.model.AppInfo2;
import com.xiaomi.gamecenter.sdk.anti.model.DeviceInfo;
import com.xiaomi.gamecenter.sdk.anti.model.UserInfo;
import com.xiaomi.gamecenter.sdk.log.Logger;
import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the online, tick and offline heartbeats of the playing package from a worker thread.
 * reportHeartBeat sends one time report and hands a successful reply to AppStateManager and its monitor.
 */
public class HeartBeatReporter implements ReportListener, Handler.Callback {

    /**
     * Message codes on workerHandler, separate from the ReportWrapper type values the reports
     * carry.
     */
    private final static int HEART_BEAT_TICK = 2;
    private final static int HEART_BEAT_ONLINE = 1;
    private final static int HEART_BEAT_OFFLINE = 0;
    public static Invoker patchInvoker;
    /**
     * Off by default: startReport and stopReport return at once until it is set true.
     */
    public static boolean reportEnabled = false;
    private Context appContext;
    private HandlerThread workerThread;
    private Handler workerHandler;
    private Random random = new Random();
    /**
     * 300000 ms (5 minutes); each delay adds 0 to 59999 ms more, so ticks come 5 to 6 minutes
     * apart.
     */
    public static int heartBeatIntervalMs = 5 * 60 * 1000;

    /**
     * Reports run here, off the worker thread, so a slow upload does not hold up its message
     * queue.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Last successful reply per package; the pool's tasks and finishReport's caller thread both
     * touch it.
     */
    private final ConcurrentHashMap<String, ReportRecord> pendingRecords = new ConcurrentHashMap<>();
    /**
     * Non-empty while reporting; handleMessage drops ONLINE and TICK messages once it is cleared.
     */
    private String reportingPackage;

    /**
     * Returns 0 for retCode 0 and 2 for any other code; ReportTask queues no further tick on 2, so
     * a nonzero retCode ends the chain.
     */
    private int handleReportResult(ReportRecord record) {
        // As in every method here, a handled patch dispatch replaces the body and supplies the
        // result.
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{record}, this, patchInvoker, false, 455,
                new Class[]{ReportRecord.class}, int.class);
        if (dispatchResult.handled) {
            return (Integer) dispatchResult.result;
        }

        if (record.getRetCode() == 0) {
            return 0;
        }

        Logger.info("HeartBeatReporter", "heart beat got : " + record.getRetCode());

        return 2;
    }

    public class OfflineReportTask implements Runnable {
        public static Invoker patchInvoker;
        private String packageName;
        private boolean offline;

        public OfflineReportTask(String packageName, boolean offline) {
            this.packageName = packageName;
            this.offline = offline;
        }

        @Override
        public void run() {
            if (PatchDispatcher.dispatch(new Object[0], this, patchInvoker, false, 466, new Class[0],
                    void.class).handled) {
                return;
            }
            // Without app info nothing is sent.
            if (AntiAddictionHelper.getAppInfo() == null) {
                return;
            }

            // Taken out of the map so one record feeds only one offline report.
            ReportRecord record = pendingRecords.get(packageName);
            pendingRecords.remove(packageName);
            sendHeartBeat(ReportWrapper.TYPE_OFFLINE, record, packageName, offline);
        }
    }

    public class ReportTask implements Runnable {
        public static Invoker patchInvoker;
        private String packageName;
        private int type;

        public ReportTask(String packageName, int type) {
            this.packageName = packageName;
            this.type = type;
        }

        @Override
        public void run() {
            if (PatchDispatcher.dispatch(new Object[0], this, patchInvoker, false, 465, new Class[0],
                    void.class).handled) {
                return;
            }
            // Without app info the task neither sends nor reschedules, so the chain stops here.
            if (AntiAddictionHelper.getAppInfo() == null) {
                return;
            }
            Logger.debug("HeartBeatReporter", packageName + " send report");

            ReportRecord old = pendingRecords.get(packageName);
            // The old record lets reportHeartBeat count the time played since it.
            ReportRecord newRecord = sendHeartBeat(type, old, packageName, false);
            if (newRecord != null) {
                pendingRecords.put(packageName, newRecord);
                // 如果是不用继续发，则不启动下次发送
                if (handleReportResult(newRecord) != 2) {
                    scheduleTick(packageName);
                }
            } else {
                // Failure: if the stored record's retCode is 200 the next tick is kept on
                // schedule, otherwise online is retried after 5 to 6 minutes; either way the
                // record is dropped, so the next report starts with deltaTime 0.
                ReportRecord record = pendingRecords.get(packageName);
                if (record != null && record.getRetCode() == 200) {
                    scheduleTick(packageName);
                } else {
                    reportOnlineDelayed(packageName);
                }
                pendingRecords.remove(packageName);
            }
        }
    }

    private ReportRecord sendHeartBeat(int type, ReportRecord record, String packageName, boolean offline) {
        // Booleans travel as Byte 1 or 0 in the argument array.
        DispatchResult dispatchResult = PatchDispatcher.dispatch(
                new Object[]{type, record, packageName, Byte.valueOf(offline ? (byte) 1 : (byte) 0)},
                this, patchInvoker, false, 460,
                new Class[]{int.class, ReportRecord.class, String.class, boolean.class}, ReportRecord.class);
        if (dispatchResult.handled) {
            return (ReportRecord) dispatchResult.result;
        }
        Logger.error("HeartBeatReporter","heartBeat: "+type+"  "+packageName);
        // User, device and app info are read at send time, so a change after start reaches the
        // next report.
        return HeartBeatReporter.reportHeartBeat(appContext, type, record, AntiAddictionHelper.getUserInfo(),
                AppStateManager.getInstance().getDeviceInfo(), AntiAddictionHelper.getAppInfo(), packageName );
    }

    public HeartBeatReporter(Context ctx) {
        appContext = ctx.getApplicationContext();
        // All messages are handled in order on this thread, as handleMessage is the worker
        // handler's callback.
        workerThread = new HandlerThread(HeartBeatReporter.class.getSimpleName());
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper(), this);
        new Handler(Looper.getMainLooper(), this);
    }

    @Override
    public void startReport(String packageName) {
        if (PatchDispatcher.dispatch(new Object[]{packageName}, this, patchInvoker, false, 450,
                new Class[]{String.class}, void.class).handled) {
            return;
        }
        if (!reportEnabled) {
            Logger.info("HeartBeatReporter", "stopReport: REPORT_SWITCH not opened " + reportEnabled);
            return;
        }

        // Reporting needs app info with a dev app id and a signed-in user; otherwise the call is
        // ignored and reportingPackage is left as it was.
        AppInfo2 appInfo = AppStateManager.getInstance().getAppInfo();
        if (appInfo == null || appInfo.getDevAppId() == null) {
            return;
        }

        if (AppStateManager.getInstance().getUserInfo() == null) {
            return;
        }
        // Set before the ONLINE message is queued, since handleMessage drops it while this is
        // empty.
        reportingPackage = packageName;
        Logger.info("HeartBeatReporter", packageName + " startReport");
        reportOnline(packageName);
    }

    @Override
    public void stopReport(boolean isAutoLogin) {
        if (PatchDispatcher.dispatch(new Object[]{Byte.valueOf(isAutoLogin ? (byte) 1 : (byte) 0)}, this,
                patchInvoker, false, 451, new Class[]{boolean.class}, void.class).handled) {
            return;
        }
        if (!reportEnabled) {
            Logger.info("HeartBeatReporter", "stopReport: REPORT_SWITCH not opened " + reportEnabled);
            return;
        }
        // With no user there is nothing to finish; the queued messages and reportingPackage stay
        // as they are.
        if (AppStateManager.getInstance().getUserInfo() == null) {
            return;
        }
        Logger.info("HeartBeatReporter", reportingPackage + " stopReport");
        finishReport(isAutoLogin, true);
    }

    /**
     * sendLast chooses whether a final offline report may be queued; stopReport passes true.
     */
    private void finishReport(boolean isAutoLogin, boolean sendLast) {
        if (PatchDispatcher.dispatch(
                new Object[]{Byte.valueOf(isAutoLogin ? (byte) 1 : (byte) 0), Byte.valueOf(sendLast ? (byte) 1 : (byte) 0)},
                this, patchInvoker, false, 452, new Class[]{boolean.class, boolean.class}, void.class).handled) {
            return;
        }
        // 有成功上报记录时才发送最后一次离线上报

        if ( sendLast && !TextUtils.isEmpty(reportingPackage) && workerHandler.hasMessages(HEART_BEAT_TICK) ) {
            String logMsg = null;
            ReportRecord rec = pendingRecords.get(reportingPackage);
            if ( rec != null ) {
                // The package goes in obj and isAutoLogin in arg1, since reportingPackage is
                // cleared just below.
                Message msg = workerHandler.obtainMessage(HEART_BEAT_OFFLINE);
                msg.arg1 = (isAutoLogin ? 1 : 0);
                msg.obj = reportingPackage;
                msg.sendToTarget();
                logMsg = " send HEART_BEAT_OFFLINE";
            } else {
                logMsg = "no success report, do not send last";
                pendingRecords.remove(reportingPackage);
            }
            Logger.info("HeartBeatReporter", logMsg);
        }
        // OFFLINE is not removed and is not gated on reportingPackage, so the last report still
        // runs after this clearing.
        workerHandler.removeMessages(HEART_BEAT_TICK);
        workerHandler.removeMessages(HEART_BEAT_ONLINE);
        reportingPackage = null;
    }

    private void reportOnline(String packageName) {
        if (PatchDispatcher.dispatch(new Object[]{packageName}, this, patchInvoker, false, 456,
                new Class[]{String.class}, void.class).handled) {
            return;
        }
        // Removing first keeps at most one ONLINE message queued; this one runs at once.
        workerHandler.removeMessages(HEART_BEAT_ONLINE);
        Message msg = workerHandler.obtainMessage(HEART_BEAT_ONLINE);

        msg.obj = packageName;

        workerHandler.sendMessage(msg);

        Logger.debug("HeartBeatReporter", packageName + " report online ");
    }

    private void reportOnlineDelayed(String packageName) {
        if (PatchDispatcher.dispatch(new Object[]{packageName}, this, patchInvoker, false, 457,
                new Class[]{String.class}, void.class).handled) {
            return;
        }

        // E.g. nextInt returning 30000 gives 330000 ms, five and a half minutes.
        int delay = heartBeatIntervalMs + random.nextInt(60 * 1000);
        workerHandler.removeMessages(HEART_BEAT_ONLINE);
        Message msg = workerHandler.obtainMessage(HEART_BEAT_ONLINE);
        msg.obj = packageName;
        workerHandler.sendMessageDelayed(msg, delay);
        Logger.debug("HeartBeatReporter", packageName + " report online delay " + delay);
    }

    private void scheduleTick(String packageName) {
        if (PatchDispatcher.dispatch(new Object[]{packageName}, this, patchInvoker, false, 458,
                new Class[]{String.class}, void.class).handled) {
            return;
        }
        // 间隔加上最多1分钟的随机延迟
        int delay = heartBeatIntervalMs + random.nextInt(60 * 1000);

        scheduleTick(packageName, delay);

    }

    private void scheduleTick(String packageName, long interval) {
        if (PatchDispatcher.dispatch(new Object[]{packageName, interval}, this, patchInvoker, false, 459,
                new Class[]{String.class, long.class}, void.class).handled) {
            return;
        }
        // Replaces any queued tick, so at most one is pending.
        workerHandler.removeMessages(HEART_BEAT_TICK);
        Message msg = workerHandler.obtainMessage(HEART_BEAT_TICK);
        msg.obj = packageName;
        workerHandler.sendMessageDelayed(msg, interval);
        Logger.debug("HeartBeatReporter", packageName + " heartBeat after " + interval);
    }

    @Override
    public boolean handleMessage(Message msg) {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{msg}, this, patchInvoker, false, 454,
                new Class[]{Message.class}, boolean.class);
        if (dispatchResult.handled) {
            return (Boolean) dispatchResult.result;
        }

        // obj holds the package name for all three codes.
        String packageName = (String) msg.obj;
        switch (msg.what) {
            case HEART_BEAT_ONLINE:
                if (TextUtils.isEmpty(reportingPackage)) {
                    return true;
                }
                Logger.info("HeartBeatReporter", packageName + " send online message!");
                executor.execute(new ReportTask((String) msg.obj, ReportWrapper.TYPE_ONLINE));
                break;
            case HEART_BEAT_TICK:
                if (TextUtils.isEmpty(reportingPackage)) {
                    return true;
                }
                Logger.info("HeartBeatReporter", packageName + " send tick message!");
                executor.execute(new ReportTask((String) msg.obj, ReportWrapper.TYPE_TICK));
                break;
            // Runs whether or not reportingPackage is set, because finishReport clears it right
            // after queuing this.
            case HEART_BEAT_OFFLINE:
                Logger.info("HeartBeatReporter", packageName + " send offline message!");
                executor.execute(new OfflineReportTask((String) msg.obj, msg.arg1 == 1));
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The time played since the previous record goes out as deltaTime; a record of another
     * package or user is not used. Returns the new record, or null when the report failed.
     */
    public static ReportRecord reportHeartBeat(Context ctx, int type, ReportRecord record, UserInfo user,
                                               DeviceInfo device, AppInfo2 appInfo, final String packageName) {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(
                new Object[]{ctx, type, record, user, device, appInfo, packageName}, null, patchInvoker,
                true, 505, new Class[]{Context.class, int.class, ReportRecord.class, UserInfo.class, DeviceInfo.class,
                        AppInfo2.class, String.class}, ReportRecord.class);
        if (dispatchResult.handled) {
            return (ReportRecord) dispatchResult.result;
        }
        // A record is kept only for the same package and a user whose fuid matches the record's as
        // text, e.g. record fuid 1001 and user fuid "1001".
        if (record != null && (!TextUtils.equals(record.getPackageName(), packageName) || user == null
                || !String.valueOf(record.getFuid()).equals(user.getFuid()))) {
            record = null;
        }
        // Same clock as the reportTimeMs TimeReportUploader stamps.
        long deltaTime = record == null ? 0 : Math.max(0, System.nanoTime() / 1000000 - record.getReportTimeMs());
        // deltaTime above: a reading of 1000000 ms against reportTimeMs 700000 gives 300000; max
        // clamps a reading behind the record to 0.
        final ReportRecord newRecord;
        try {
            // A fuid that is not numeric makes the upload throw; that is treated as a failed
            // report and returns null.
            newRecord = TimeReportUploader.uploadTimeReport(ctx, record, user, device, appInfo, packageName, deltaTime);
        } catch (NumberFormatException e) {
            Logger.error("HeartBeatReporter", "fuid is not numeric: " + e.getMessage());
            return null;
        }
        if (newRecord == null) {
            return null;
        }
        // The last report is stored before the monitor hears of it.
        AppStateManager.getInstance().setLastReport(new ReportWrapper(type, newRecord));
        // fromInt gives null for a type no state carries, and that null reaches the monitor.
        final MiAntiState state = MiAntiState.fromInt(type);
        // The monitor runs on the main thread; DefaultAntiMonitor may start an activity from it.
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
        // After an offline report the stored record for this user, device and package is cleared.
        if (type == ReportWrapper.TYPE_OFFLINE) {
            AntiInfoStore.getInstance().clearRecord(ctx, user, device, packageName);
        }
        return newRecord;
    }
}
