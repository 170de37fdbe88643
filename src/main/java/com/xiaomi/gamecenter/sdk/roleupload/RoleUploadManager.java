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

    private static AppInfo2 appContext;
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
        appContext = appInfo;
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
                    RoleInfo appEntry = msg.getData().getParcelable("AppEntry");
                    if (appEntry != null && appContext != null) {
                        //上报当前角色开始
                        StatEvent.Builder start_create_role = new StatEvent.Builder();
                        start_create_role.setCode(2325);
                        StatReporter.report(start_create_role.build());

                        Logger.log("RoleUploadManager", "RoleHandler_uploadRole_by_local_begin");
                        int uploadRet = MessageFactory.uploadGameRole(appEntry, appContext);
                        Logger.log("RoleUploadManager", "RoleHandler_uploadRole_by_local_end_ret:" + uploadRet);
                        StatEvent tmp;
                        if (uploadRet == 200) {
                            Logger.log("RoleUploadManager", "RoleHandler_uploadRole_by_local_success_return_to_CP");
                            if (roleCallback != null)
                                roleCallback.onSuccess();
                            //上报角色成功
                            StatEvent.Builder success_create_role = new StatEvent.Builder();
                            success_create_role.setCode(2328);
                            tmp = success_create_role.build();
                        } else {
                            Logger.log("RoleUploadManager", "RoleHandler_uploadRole_by_local_fail_return_to_CP_retCode=" + uploadRet);
                            if (uploadRet != 0) {
                                if (roleCallback != null)
                                    roleCallback.onFailure(-122);
                                //上报角色失败
                                StatEvent.Builder fail_create_role = new StatEvent.Builder();
                                fail_create_role.setCode(2329);
                                fail_create_role.setExtra(String.valueOf(uploadRet));
                                tmp = fail_create_role.build();
                            } else {
                                //其他错误
                                if (roleCallback != null)
                                    roleCallback.onFailure(-124);
                                //上报角色失败, 其他
                                StatEvent.Builder fail_create_role_other = new StatEvent.Builder();
                                fail_create_role_other.setCode(2340);
                                tmp = fail_create_role_other.build();
                            }
                        }
                        StatReporter.report(tmp);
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
