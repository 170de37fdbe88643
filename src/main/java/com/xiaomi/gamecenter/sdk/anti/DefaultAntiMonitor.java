package com.xiaomi.gamecenter.sdk.anti;

import android.content.Context;
import android.content.Intent;

import com.xiaomi.gamecenter.sdk.anti.heartbeat.ReportRecord;
import com.xiaomi.gamecenter.sdk.log.Logger;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

/**
 * Shows MiAntiAlertActivity when a report carries a limit while the game is in the foreground.
 * A limit met in the background is shown again by AppStateManager on the next foreground.
 */
public class DefaultAntiMonitor implements AntiMonitor {
    public static Invoker patchInvoker;
    private final Context context;
    private final AntiConfig config;

    public DefaultAntiMonitor(Context context, AntiConfig config) {
        // The init context may be an Activity; only the application context is kept.
        this.context = context.getApplicationContext();
        this.config = config;
    }

    @Override
    public void notifyState(String packageName, MiAntiState state, ReportRecord record) {
        if (PatchDispatcher.dispatch(new Object[]{packageName, state, record}, this, patchInvoker, false, 500,
                new Class[]{String.class, MiAntiState.class, ReportRecord.class}, void.class).handled) {
            return;
        }
        Logger.info("MiAntiSDK", packageName + " state " + state);
        // No record, or a limit type of 0 or below, means no limit was reached, so no alert is
        // shown.
        if (record == null || record.getLimitType() <= 0) {
            return;
        }
        // A limit reached in the background shows nothing here. Per the class comment, it is shown
        // again on the next foreground.
        if (!AntiController.getInstance().isForeground()) {
            return;
        }
        Intent intent = new Intent(context, MiAntiAlertActivity.class);
        // The record travels as a Parcelable; MiAntiAlertActivity reads it back with
        // getParcelableExtra.
        intent.putExtra(MiAntiAlertActivity.EXTRA_RECORD, record);
        intent.putExtra(MiAntiAlertActivity.EXTRA_MSG, config.getAlertMsg());
        // NEW_TASK is needed because context is the application context, not an Activity.
        // SINGLE_TOP stops a second alert stacking on one already on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }
}
