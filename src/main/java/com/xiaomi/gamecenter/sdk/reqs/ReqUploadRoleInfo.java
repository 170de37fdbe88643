/*
 * Reports a game role to the server. The constructor gathers the player's uid, open id, app id and
 * session token and merges them into the role JSON. It then encrypts and encodes the result as the
 * single p parameter, and uploadRole posts that body and parses the reply. Unlike ReqBase, the
 * reply is read as plain JSON text with no decryption.
 */
package com.xiaomi.gamecenter.sdk.reqs;

import android.text.TextUtils;

import com.xiaomi.gamecenter.sdk.DeviceInfo;
import com.xiaomi.gamecenter.sdk.GameSdk;
import com.xiaomi.gamecenter.sdk.entry.AppInfo2;
import com.xiaomi.gamecenter.sdk.entry.LoginInfo;
import com.xiaomi.gamecenter.sdk.entry.RoleInfo;
import com.xiaomi.gamecenter.sdk.log.Logger;
import com.xiaomi.gamecenter.sdk.request.HttpClient;
import com.xiaomi.gamecenter.sdk.request.HttpResponse;
import com.xiaomi.gamecenter.sdk.request.QHttpRequest;
import com.xiaomi.gamecenter.sdk.user2.SessionInfo;
import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;
import com.xiaomi.gamecenter.sdk.ui.account.store.SessionStore;
import com.xiaomi.gamecenter.sdk.user.AccountInfo;
import com.xiaomi.gamecenter.sdk.utils.Base64Util;
import com.xiaomi.gamecenter.sdk.utils.CipherUtils;
import com.xiaomi.gamecenter.sdk.utils.PayUtil;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ReqUploadRoleInfo {
    public static Invoker dispatcher;

    private byte[] requestBody = null;
    private static final String tag = Logger.TAG_PREFIX + ".ReqUploadRoleInfo";
    public ReqUploadRoleInfo(RoleInfo playerInfo, AppInfo2 appInfo) {
        // The cache lookup uses PayUtil's current uid; with no cached account, the uid comes from
        // PayUtil and the open id from the login info held by GameSdk.
        AccountCache accountCache = AccountCache.loadCacheByUid(PayUtil.getUid());
        String uid;
        String openid;
        if (accountCache != null) {
            uid = accountCache.getUid();
            openid = String.valueOf(accountCache.getOpenId());
        } else {
            LoginInfo loginInfo = GameSdk.getInstance().getAppInfo().getLoginInfo();
            uid = PayUtil.getUid();
            openid = loginInfo.getOpenId();
        }

        String appId = null;
        if (appInfo != null) {
            appId = appInfo.getAppId();
        }
        SessionInfo sessionInfo = SessionStore.getInstance().getSessionInfo();
        // The token is the session ticket when present and non-empty. Otherwise it is the service
        // token that AccountInfo.loadByToken finds for this app id, and it stays null if neither
        // exists.
        String token = null;
        if (sessionInfo != null) {
            token = sessionInfo.getTicket();
        }
        if (TextUtils.isEmpty(token)) {
            AccountInfo info = AccountInfo.loadByToken(appId);
            if (info != null) {
                token = info.getServiceToken();
            }
        }
        Logger.log(tag, "ReqUploadRoleInfo_init_uid:"+uid);
        Logger.log(tag, "ReqUploadRoleInfo_init_openId:"+openid);
        // With a null RoleInfo nothing is built and requestBody stays null.
        if (playerInfo != null) {
            try {
                JSONObject body = playerInfo.toJson();
                // org.json's put removes the key when the value is null, so a missing app id or
                // token leaves that field out of the body instead of sending null.
                body.put("fuid", uid);
                body.put("openId", openid);
                body.put("appId", appId);
                body.put("sdkVersion", "SDK_MI_SP_3.4.3");
                body.put("ua", DeviceInfo.userAgent);
                body.put("oaid", DeviceInfo.getOaid());
                // reportTime is the client clock in milliseconds at construction, not at upload.
                body.put("reportTime", System.currentTimeMillis());
                body.put("gameVersion", DeviceInfo.gameVersion);
                body.put("source", "mioauthjar");
                body.put("token", token);
                // the session token is kept out of the log
                JSONObject logBody = new JSONObject(body.toString());
                logBody.remove("token");
                Logger.log(tag, "ReqUploadRoleInfo_request_params_before:"+logBody);

                // The JSON is encrypted with a fixed key, Base64-encoded and URL-encoded into the
                // p parameter; any failure is logged and leaves requestBody null.
                String params = "p=" + URLEncoder.encode(Base64Util.encode(CipherUtils.encrypt(body.toString(), "REPLACE_WITH_KEY".getBytes())), "UTF-8");

                Logger.log(tag, "ReqUploadRoleInfo_request_params_encode_after:"+params);

                requestBody = params.getBytes("UTF-8");

            } catch (Exception e) {
                Logger.log(tag, "ReqUploadRoleInfo_init_error:"+Logger.stackTrace(e));
            }
        }
    }

    public JSONObject uploadRole() {
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{}, this, dispatcher, false, 1023, new Class[]{}, JSONObject.class);
        if (result.handled) {
            return (JSONObject) result.result;
        }
        JSONObject jsInfo = null;
        // A transport exception is logged and returns null; a null response or body, or a body
        // that is not JSON, also returns null.
        QHttpRequest request = QHttpRequest.create(AccountUrls.roleInfoUploadUrl(), QHttpRequest.RequestMethod.POST, requestBody, null, true);
        HttpResponse response;
        try {
            HttpClient httpClient = new HttpClient();
            response = httpClient.execute(request, false);
        } catch (Exception ex) {
            Logger.log(tag, "ReqUploadRoleInfo_uploadRole_error:"+Logger.stackTrace(ex));
            return null;
        }
        Logger.log(tag, "ReqUploadRoleInfo_uploadRole_response:"+response);
        if (response != null && response.getBody() != null) {
            try {
                jsInfo = new JSONObject(new String(response.getBody()));
            } catch (JSONException e) {
                Logger.log(tag, "ReqUploadRoleInfo_uploadRole_error1:"+Logger.stackTrace(e));
            }
        }
        return jsInfo;
    }
}
