package com.xiaomi.gamecenter.sdk.roleupload;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.xiaomi.gamecenter.sdk.GameSdk;
import com.xiaomi.gamecenter.sdk.RoleUploadCallback;
import com.xiaomi.gamecenter.sdk.entry.AppInfo2;
import com.xiaomi.gamecenter.sdk.entry.RoleInfo;
import com.xiaomi.gamecenter.sdk.log.LogReporter;
import com.xiaomi.gamecenter.sdk.log.Logger;
import com.xiaomi.gamecenter.sdk.reqs.MessageFactory;
import com.xiaomi.gamecenter.sdk.statistics.StatEvent;
import com.xiaomi.gamecenter.sdk.statistics.StatReporter;
import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

/**
 * 创建角色 上报
 */
public class RoleUploadManager {

    private static AppInfo2 pendingAppInfo;
    private RoleUploadCallback roleCallback = null;
    private final RoleHandler handler;

    private RoleUploadManager() {
        HandlerThread handlerThread = new HandlerThread("RoleUploadManager");
        handlerThread.start();
        handler = new RoleHandler(handlerThread.getLooper());
    }

    public static RoleUploadManager getInstance() {
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{
        }, null, interceptor, true, 1056,
                new Class[]{
                }, RoleUploadManager.class);
        if (result.handled) {
            return (RoleUploadManager) result.result;
        }
        return SingletonHolder.instance;
    }

    /** Uploads the role on the "RoleUploadManager" thread; the outcome goes to the callback. */
    public void uploadRole(AppInfo2 appInfo, RoleInfo role, RoleUploadCallback callback) {
        pendingAppInfo = appInfo;
        roleCallback = callback;
        Message msg = handler.obtainMessage(1);
        msg.getData().putParcelable("AppEntry", role);
        handler.sendMessage(msg);
    }

    public void release() {
    }

    public static class SingletonHolder {
        private static final RoleUploadManager instance = new RoleUploadManager();
    }

    public class RoleHandler extends Handler {
        // patch redirect of this handler, separate from the outer class one
        public static Invoker interceptor;

        public RoleHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void dispatchMessage(Message msg) {
            DispatchResult result = PatchDispatcher.dispatch(new Object[]{
                    msg,
            }, this, interceptor, false, 1058,
                    new Class[]{
                            Message.class,
                    }, void.class);
            if (result.handled) {
                return;
            }
            if (msg.what == 1) {
                Logger.log("RoleUploadManager", "Role_upload_start");
                if (msg.getData() != null && msg.getData().containsKey("AppEntry")) {
                    RoleInfo roleInfo = msg.getData().getParcelable("AppEntry");
                    if (roleInfo != null && pendingAppInfo != null) {
                        //上报当前角色开始
                        StatEvent.Builder startEvent = new StatEvent.Builder();
                        startEvent.setCode(2325);
                        StatReporter.report(startEvent.build());

                        Logger.log("RoleUploadManager", "RoleHandler_uploadRole_by_local_begin");
                        int uploadRet = MessageFactory.uploadGameRole(roleInfo, pendingAppInfo);
                        Logger.log("RoleUploadManager", "RoleHandler_uploadRole_by_local_end_ret:" + uploadRet);
                        StatEvent resultEvent;
                        if (uploadRet == 200) {
                            Logger.log("RoleUploadManager", "RoleHandler_uploadRole_by_local_success_return_to_CP");
                            if (roleCallback != null)
                                roleCallback.onSuccess();
                            //上报角色成功
                            StatEvent.Builder successEvent = new StatEvent.Builder();
                            successEvent.setCode(2328);
                            resultEvent = successEvent.build();
                        } else {
                            Logger.log("RoleUploadManager", "RoleHandler_uploadRole_by_local_fail_return_to_CP_retCode=" + uploadRet);
                            if (uploadRet != 0) {
                                if (roleCallback != null)
                                    roleCallback.onFailure(-122);
                                //上报角色失败
                                StatEvent.Builder failEvent = new StatEvent.Builder();
                                failEvent.setCode(2329);
                                failEvent.setExtra(String.valueOf(uploadRet));
                                resultEvent = failEvent.build();
                            } else {
                                //其他错误
                                if (roleCallback != null)
                                    roleCallback.onFailure(-124);
                                //上报角色失败, 其他
                                StatEvent.Builder otherFailEvent = new StatEvent.Builder();
                                otherFailEvent.setCode(2340);
                                resultEvent = otherFailEvent.build();
                            }
                        }
                        StatReporter.report(resultEvent);
                    }
                }

                Logger.log("RoleUploadManager", "RoleHandler_MSG_ROLO_UPLOAD_end");
                LogReporter.getInstance().upload(GameSdk.getContext(), "role");
            } else {
                super.dispatchMessage(msg);
            }
        }
    }
    public static Invoker interceptor;
}
