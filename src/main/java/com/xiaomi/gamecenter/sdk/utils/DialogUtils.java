package com.xiaomi.gamecenter.sdk.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DialogUtils {
    public static Invoker patchRedirect;
    /**
     * Made lazily under the class lock and never shut down in this class.
     */
    private static ExecutorService executor;

    public interface DialogCallback {
        void onConfirm();

        void onCancel();
    }

    /**
     * One shared pool for the SDK's background work (verify requests, image loads, order queries).
     */
    public static synchronized ExecutorService getExecutor() {
        DispatchResult r = PatchDispatcher.dispatch(new Object[0], null, patchRedirect, true, 730, new Class[0], ExecutorService.class);
        if (r.handled) {
            return (ExecutorService) r.result;
        }
        if (executor == null) {
            // Three threads: a fourth task waits in the queue until one of them finishes.
            executor = Executors.newFixedThreadPool(3);
        }
        return executor;
    }

    /**
     * Asks the user to confirm the action named by name. Confirm calls onConfirm; Cancel, Back or
     * a touch outside calls onCancel. The long argument carries nothing used here.
     */
    public static void showConfirmDialog(Context context, long unused, String name, final DialogCallback callback) {
        if (PatchDispatcher.dispatch(new Object[]{context, unused, name, callback}, null, patchRedirect, true, 731,
                new Class[]{Context.class, long.class, String.class, DialogCallback.class}, Void.TYPE).handled) {
            return;
        }
        // context must be able to host a window, such as an Activity, or show() fails. Call this
        // on a thread with a Looper.
        new AlertDialog.Builder(context)
                .setMessage("确定使用" + name + "吗？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // callback must not be null: every button and the cancel path call it.
                        callback.onConfirm();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onCancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.onCancel();
                    }
                })
                .show();
    }
}
