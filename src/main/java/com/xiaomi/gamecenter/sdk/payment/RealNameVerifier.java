/*
 * Checks whether the signed-in player has passed real-name verification, and opens a verification
 * page in MiVerifyActivity when more is needed. An instance holds the account details, and
 * startVerify runs VerifyTask on a background executor. Its doInBackground sends
 * NameVerifyRequest, and its onPostExecute passes the reply text to handleResult. handleResult
 * parses the reply and stores the config id and background URL on the outer instance. For login
 * actions it also sets anti-addiction state, then either reports success or calls showVerifyPage
 * with a URL from buildVerifyUrl. showVerifyPage queues listeners in a static list that
 * getCallbacks exposes and clearCallbacks empties, and most methods first offer the call to
 * PatchDispatcher, returning early when it is handled.
 */
package com.xiaomi.gamecenter.sdk.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.xiaomi.gamecenter.sdk.GameSdk;
import com.xiaomi.gamecenter.sdk.VerifyListener;
import com.xiaomi.gamecenter.sdk.DeviceInfo;
import com.xiaomi.gamecenter.sdk.anti.AntiAddictionHelper;
import com.xiaomi.gamecenter.sdk.anti.model.AppInfo2;
import com.xiaomi.gamecenter.sdk.anti.model.UserInfo;
import com.xiaomi.gamecenter.sdk.entry.LoginInfo;
import com.xiaomi.gamecenter.sdk.log.LogConfig;
import com.xiaomi.gamecenter.sdk.log.Logger;
import com.xiaomi.gamecenter.sdk.reqs.AccountCache;
import com.xiaomi.gamecenter.sdk.reqs.NameVerifyRequest;
import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;
import com.xiaomi.gamecenter.sdk.user.AccountInfo;
import com.xiaomi.gamecenter.sdk.utils.DialogUtils;
import com.xiaomi.gamecenter.sdk.utils.PayUtil;
import com.xiaomi.gamecenter.sdk.ui.MiVerifyActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RealNameVerifier {
    // Hot-patch hook: when a patch handles a call, the original body is skipped.
    public static Invoker redirector;
    /**
     * Static, so listeners queued from any instance or from the static entry points pile up here
     * until clearCallbacks runs; showVerifyPage adds its listener even when it is null.
     */
    private static List<VerifyListener> pendingCallbacks = new ArrayList<>();
    private Activity activity;
    private String actionType;
    private String appId;
    private VerifyListener callback;
    /**
     * configId and bgUrl are written by handleResult from the last parsed reply and read by
     * buildVerifyUrl; before any reply configId is 0 and bgUrl is null, so no bgUrl parameter is
     * added.
     */
    private int configId;
    private String bgUrl;
    private String sessionId;
    private String uid;
    private String userAgent;

    public RealNameVerifier(Activity activity, String appId, String actionType, String uid, String sessionId, String userAgent) {
        this.activity = activity;
        this.appId = appId;
        this.actionType = actionType;
        this.uid = uid;
        this.sessionId = sessionId;
        this.userAgent = userAgent;
    }

    public static List<VerifyListener> getCallbacks() {
        return pendingCallbacks;
    }

    /**
     * Requires login info: without it the listener, if any, gets onFailure and no page opens.
     * Otherwise it passes a null URL and null account fields, so showVerifyPage looks up the
     * account and builds the default URL.
     */
    public static void showVerifyIfNeeded(Context context, String actionType, int status, VerifyListener listener) {
        if (PatchDispatcher.dispatch(new Object[]{context, actionType, status, listener}, null, redirector, true, 2070,
                new Class[]{Context.class, String.class, int.class, VerifyListener.class}, void.class).handled) {
            return;
        }
        if (GameSdk.getInstance().getAppInfo().getLoginInfo() == null) {
            if (listener != null) {
                listener.onFailure();
                return;
            }
            return;
        }
        showVerifyPage(context, null, actionType, status, null, null, null, listener);
    }

    public static void showVerifyPage(Context context, String url, String actionType, int status, String uid, String sessionId, String userAgent, VerifyListener listener) {
        if (PatchDispatcher.dispatch(new Object[]{context, url, actionType, status, uid, sessionId, userAgent, listener}, null, redirector, true, 2071,
                new Class[]{Context.class, String.class, String.class, int.class, String.class, String.class,
                String.class, VerifyListener.class}, void.class).handled) {
            return;
        }
        String id = uid;
        String sid = sessionId;
        String ua = userAgent;
        // If either uid or userAgent is empty, all three account values are replaced, first from
        // the AccountCache for the current app id, else from the login info; an empty sessionId
        // alone does not trigger this.
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(ua)) {
            AccountCache cache = AccountCache.loadCacheByUid(GameSdk.getInstance().getAppInfo().getAppId());
            if (cache != null) {
                id = cache.getUid();
                // The open id travels in the ua variable and ends up in the _openId extra.
                ua = String.valueOf(cache.getOpenId());
                sid = cache.getSession();
            } else {
                LoginInfo info = GameSdk.getInstance().getAppInfo().getLoginInfo();
                id = PayUtil.getUid();
                ua = info.getOpenId();
                sid = info.getSession();
                // Only the uid is checked; an empty one shows a short toast and reports failure
                // without opening the page.
                if (TextUtils.isEmpty(id)) {
                    Toast.makeText(context, "\u6e38\u620f\u670d\u52a1\u7248\u672c\u8fc7\u4f4e", Toast.LENGTH_SHORT).show();
                    if (listener != null) {
                        listener.onFailure();
                        return;
                    }
                    return;
                }
            }
        }
        // Default URL: values are appended without encoding, configId is fixed at 0, no token is
        // added, and ua comes from DeviceInfo.userAgent rather than the local ua. For example,
        // status 3 with actionType "login" ends in
        // "status=3&ver=SDK_MI_SP_3.4.3&actionType=login&pid=7010".
        if (TextUtils.isEmpty(url)) {
            StringBuffer sb = new StringBuffer();
            String baseUrl = LogConfig.isStaging()
                    ? "http://staging.realname.example/sdk-fe/realname/index.html?"
                    : "https://static.realname.example/pages/realname/index.html?";
            sb.append(baseUrl);
            sb.append("fuid=" + id + "&");
            sb.append("cid=" + DeviceInfo.getChannel(context) + "&");
            sb.append("sid=" + sid + "&");
            sb.append("configId=0&");
            sb.append("appid=" + GameSdk.getInstance().getAppInfo().getAppId() + "&");
            sb.append("ua=" + DeviceInfo.userAgent + "&");
            sb.append("status=" + status + "&");
            sb.append("ver=SDK_MI_SP_3.4.3&");
            sb.append("actionType=" + actionType + "&");
            sb.append("pid=7010");
            url = sb.toString();
        }
        // The listener is queued before the activity launches, so it is already reachable through
        // getCallbacks when the page opens.
        pendingCallbacks.add(listener);
        // The bundle travels under the "_bundle_info" extra; _code carries the same status that
        // went into the URL.
        Bundle data = new Bundle();
        data.putString("_url", url);
        data.putInt("_code", status);
        data.putBoolean("_visitorMode", false);
        data.putString("_actionType", actionType);
        data.putString("_uId", id);
        data.putString("_session", sid);
        data.putString("_openId", ua);
        // Prefers the activity that AntiAddictionHelper reports as current, and falls back to the
        // given context when that is null.
        Context currentActivity = AntiAddictionHelper.getCurrentActivity();
        Context launchContext = currentActivity != null ? currentActivity : context;
        Logger.e("MiAntiSDK", "showVerify: " + launchContext);
        Intent intent = new Intent(launchContext, MiVerifyActivity.class);
        intent.putExtra("_bundle_info", data);
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity
        // context. REORDER_TO_FRONT brings an existing MiVerifyActivity in the task forward
        // instead of stacking another one.
        if (!(launchContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        launchContext.startActivity(intent);
    }

    public static void clearCallbacks() {
        if (PatchDispatcher.dispatch(new Object[0], null, redirector, true, 2069, new Class[0], void.class).handled) {
            return;
        }
        pendingCallbacks.clear();
    }

    /**
     * Builds the page URL from this instance's fields. Unlike the default URL in showVerifyPage,
     * it adds a token when AccountInfo.loadByToken returns one, and uses the configId and bgUrl
     * from the last reply. Only bgUrl is URL-encoded; if encoding fails, that parameter is left
     * out and the rest is unchanged.
     */
    public String buildVerifyUrl(int status) {
        DispatchResult redirect = PatchDispatcher.dispatch(new Object[]{status}, this, redirector, false, 2068, new Class[]{int.class}, String.class);
        if (redirect.handled) {
            return (String) redirect.result;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(LogConfig.isStaging()
                ? "http://staging.realname.example/sdk-fe/realname/index.html?"
                : "https://static.realname.example/pages/realname/index.html?");
        AccountInfo info = AccountInfo.loadByToken(this.appId);
        sb.append("fuid=" + this.uid + "&");
        sb.append("cid=" + DeviceInfo.getChannel(this.activity) + "&");
        sb.append("sid=" + this.sessionId + "&");
        if (info != null) {
            sb.append("token=" + info.getServiceToken() + "&");
        }
        sb.append("appid=" + this.appId + "&");
        sb.append("status=" + status + "&");
        sb.append("ua=" + DeviceInfo.userAgent + "&");
        sb.append("ver=SDK_MI_SP_3.4.3&");
        sb.append("actionType=" + this.actionType + "&");
        sb.append("configId=" + this.configId + "&");
        if (!TextUtils.isEmpty(this.bgUrl)) {
            try {
                sb.append("bgUrl=" + URLEncoder.encode(this.bgUrl, "UTF-8") + "&");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        sb.append("pid=7010");
        // The URL carries the account token, so only the status is logged.
        Logger.d("VerifyNameUrl built, status=" + status);
        return sb.toString();
    }

    /**
     * The listener must be non-null, because handleResult calls callback.onFinish without a check.
     * The task copies uid, sessionId and actionType as they are at call time, and receives an
     * empty Integer array as its params.
     */
    public void startVerify(VerifyListener resultListener) {
        if (PatchDispatcher.dispatch(new Object[]{resultListener}, this, redirector, false, 2067, new Class[]{VerifyListener.class}, void.class).handled) {
            return;
        }
        this.callback = resultListener;
        new VerifyTask(this.uid, this.sessionId, this.actionType).executeOnExecutor(DialogUtils.getExecutor(), new Integer[0]);
    }

    /**
     * Non-static inner class: it reads the outer activity, appId and userAgent, and writes the
     * outer bgUrl and configId, so those fields change on the instance that started it.
     */
    public class VerifyTask extends AsyncTask {
        public static Invoker redirector;
        private String uid;
        private String sessionId;
        private String actionType;

        public VerifyTask(String uid, String sessionId, String actionType) {
            this.uid = uid;
            this.sessionId = sessionId;
            this.actionType = actionType;
        }

        /**
         * The params are only forwarded to the dispatcher. If the request throws, the empty string
         * is returned, which handleResult treats as an empty reply.
         */
        public String requestVerify(Integer... params) {
            DispatchResult redirect = PatchDispatcher.dispatch(new Object[]{params}, this, redirector, false, 2072, new Class[]{Integer[].class}, String.class);
            if (redirect.handled) {
                return (String) redirect.result;
            }
            String response = "";
            try {
                response = new NameVerifyRequest(RealNameVerifier.this.activity, this.actionType, RealNameVerifier.this.appId, this.uid, this.sessionId, RealNameVerifier.this.userAgent).execute();
                Logger.print("verify result=====", response);
                return response;
            } catch (Exception e) {
                e.printStackTrace();
                return response;
            }
        }

        public void handleResult(String answer) {
            if (PatchDispatcher.dispatch(new Object[]{answer}, this, redirector, false, 2073, new Class[]{String.class}, void.class).handled) {
                return;
            }
            super.onPostExecute(answer);
            int errcode;
            boolean isAdult = false;
            String pi = "";
            PayInfo info = null;
            // An empty reply, or one that fails to parse, leaves info null, so the check below
            // overrides -1 or -2 and those cases reach the branches as -3.
            if (TextUtils.isEmpty(answer)) {
                errcode = -1;
            } else {
                try {
                    info = new PayInfo(new JSONObject(answer));
                    errcode = info.getErrorCode();
                    isAdult = info.isAdult();
                    RealNameVerifier.this.bgUrl = info.getBgUrl();
                    RealNameVerifier.this.configId = info.getConfId();
                    pi = info.getPi();
                    Logger.log("VerifyIDTask_verify_errcode=" + errcode);
                } catch (JSONException e) {
                    Logger.log("VerifyIDTask_onPostExecute_Exception:" + Logger.getStackTrace(e));
                    errcode = -2;
                }
            }
            // No parsed response at all
            if (info == null) {
                errcode = -3;
            }
            // onFinish fires once for every reply, before any outcome branch runs.
            RealNameVerifier.this.callback.onFinish();
            boolean isLogin = "login".equals(this.actionType);
            if (isLogin) {
                // The third AppInfo2 argument is true only when errcode is 404.
                AntiAddictionHelper.setAppInfo(new AppInfo2(RealNameVerifier.this.appId, RealNameVerifier.this.activity.getPackageName(), errcode == 404, false));
            }
            // String.valueOf turns a null uid or userAgent into the text "null" rather than
            // passing null on.
            UserInfo userInfo = new UserInfo(String.valueOf(this.uid), String.valueOf(RealNameVerifier.this.userAgent), this.sessionId);
            userInfo.setPi(pi);
            // isAdult is tested first, so an adult result succeeds whatever the code. Code 407
            // also succeeds, but marks the user non-adult. For login, both paths store the user
            // and start anti-addiction, while -3, -2, -1 and 406 succeed without that. Any other
            // code reopens the page with that code as status: a non-adult reply with errcode 405
            // calls showVerifyPage with buildVerifyUrl(405) and status 405.
            if (isAdult) {
                if (isLogin) {
                    userInfo.setAdult(true);
                    AntiAddictionHelper.setUserInfo(userInfo);
                    AntiAddictionHelper.start(RealNameVerifier.this.activity.getPackageName());
                }
                RealNameVerifier.this.callback.onSuccess();
            } else if (errcode == 407) {
                if (isLogin) {
                    userInfo.setAdult(false);
                    AntiAddictionHelper.setUserInfo(userInfo);
                    AntiAddictionHelper.start(RealNameVerifier.this.activity.getPackageName());
                }
                RealNameVerifier.this.callback.onSuccess();
            } else if (errcode == -3 || errcode == -2 || errcode == -1 || errcode == 406) {
                RealNameVerifier.this.callback.onSuccess();
            } else {
                RealNameVerifier.showVerifyPage(RealNameVerifier.this.activity, RealNameVerifier.this.buildVerifyUrl(errcode), this.actionType, errcode, this.uid, this.sessionId, RealNameVerifier.this.userAgent, RealNameVerifier.this.callback);
            }
        }

        @Override
        public Object doInBackground(Object[] args) {
            DispatchResult redirect = PatchDispatcher.dispatch(new Object[]{args}, this, redirector, false, 2075, new Class[]{Object[].class}, Object.class);
            if (redirect.handled) {
                return redirect.result;
            }
            // The cast holds because startVerify passes an Integer array as the whole params
            // array.
            return requestVerify((Integer[]) args);
        }

        @Override
        public void onPostExecute(Object answer) {
            if (PatchDispatcher.dispatch(new Object[]{answer}, this, redirector, false, 2074, new Class[]{Object.class}, void.class).handled) {
                return;
            }
            // AsyncTask runs this on the main thread; the cast matches requestVerify's String
            // result.
            handleResult((String) answer);
        }
    }
}
