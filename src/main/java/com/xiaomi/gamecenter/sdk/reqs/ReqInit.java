/*
 * Builds the encrypted, signed body of the initialisation request once, in the constructor, and
 * sends it with requestMenuInfo. requestMenuInfo posts the body to the account init URL and
 * decodes the reply through parseResponse. The plain query string carries app identity, device
 * identifiers, channel data and the installed versions of two helper packages. It is encrypted
 * with REQUEST_KEY, Base64-encoded and signed with the app key.
 */
package com.xiaomi.gamecenter.sdk.reqs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.xiaomi.gamecenter.sdk.ChannelRecorder;
import com.xiaomi.gamecenter.sdk.DeviceInfo;
import com.xiaomi.gamecenter.sdk.entry.AppInfo2;
import com.xiaomi.gamecenter.sdk.request.HttpClient;
import com.xiaomi.gamecenter.sdk.request.HttpResponse;
import com.xiaomi.gamecenter.sdk.request.QHttpRequest;
import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;
import com.xiaomi.gamecenter.sdk.utils.Base64Util;
import com.xiaomi.gamecenter.sdk.utils.CipherUtils;

import java.net.URLEncoder;

import org.json.JSONObject;

public class ReqInit extends ReqBase {
    public static Invoker initDispatcher;

    byte[] body;

    public ReqInit(Context context, AppInfo2 appInfo) {
        // If building or encoding fails below, the exception is printed and body stays null.
        body = null;
        StringBuilder params = new StringBuilder();
        String imei = DeviceInfo.imei;
        // A missing imei is sent as an empty value rather than as the text null.
        if (TextUtils.isEmpty(imei)) {
            imei = "";
        }
        String extraVersion = getPackageVersion(context, "com.xiaomi.gamecenter.sdk.service");
        // Values are appended without URL-encoding; only the encrypted Base64 form is encoded
        // further down. The channel is sent twice, as channel and as currentChannel.
        params.append("devAppId=").append(appInfo.getAppId())
                .append("&packageName=").append(context.getPackageName())
                .append("&appKey=").append(appInfo.getAppKey())
                .append("&imei=").append(imei).append("&sdkVersion=").append("SDK_MI_SP_3.4.3")
                .append("&channel=").append(DeviceInfo.getChannel(context))
                .append("&ua=").append(DeviceInfo.userAgent)
                .append("&currentChannel=").append(DeviceInfo.getChannel(context))
                .append("&imeiMd5=").append(DeviceInfo.imeiMd5)
                .append("&firstChannel=").append(ChannelRecorder.getFirstChannel(context, appInfo.getAppId()))
                .append("&oaid=").append(DeviceInfo.getOaid())
                .append("&safeCenterVer=").append(getSafeCenterVersion(context))
                .append("&isMulti=").append(1);
        // extraSDKVersion is added only when the helper service package is installed, because
        // getPackageVersion returns null otherwise.
        if (!TextUtils.isEmpty(extraVersion)) {
            params.append("&extraSDKVersion=").append("SDK_TY_" + extraVersion);
        }

        try {
            String encodedParams = Base64Util.encode(CipherUtils.encrypt(params.toString(), AppConstants.REQUEST_KEY.getBytes()));

            // The signature covers the Base64 ciphertext rather than the plain parameters, and
            // uses the app key as salt.
            String paramsSign = encrypt(encodedParams.getBytes(), appInfo.getAppKey());
            String bodyStr = "p=" + URLEncoder.encode(encodedParams, "UTF-8") + "&devAppId=" + appInfo.getAppId() + "&sign=" + URLEncoder.encode(paramsSign, "UTF-8");
            body = bodyStr.getBytes("UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static long getSafeCenterVersion(Context context) {
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{context}, null, initDispatcher, true, 1022, new Class[]{Context.class}, long.class);
        if (result.handled) {
            return (long) result.result;
        }
        // Fallback returned when the package is absent or the lookup throws.
        long safeCenterVersion = 0;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo("com.miui.securitycenter", 0);

            // From Android P the full long version code is read; older versions widen the int
            // versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return packageInfo.getLongVersionCode();
            } else {
                return packageInfo.versionCode;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return safeCenterVersion;
    }

    public static String getPackageVersion(Context context, String pkgName) {
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{context, pkgName}, null, initDispatcher, true, 1021, new Class[]{Context.class, String.class}, String.class);
        if (result.handled) {
            return (String) result.result;
        }
        PackageInfo info;
        try {
            final PackageManager pm = context.getPackageManager();
            info = pm.getPackageInfo(pkgName, 0);
            return info.versionName;
        } catch (Exception e) {
            // Null covers both a package that is not installed and any other lookup failure.
            return null;
        }
    }

    public JSONObject requestMenuInfo() {
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{}, this, initDispatcher, false, 1020, new Class[]{}, JSONObject.class);
        if (result.handled) {
            return (JSONObject) result.result;
        }

        JSONObject jsInfo = null;
        // Posts the body built in the constructor. Null is returned when the client gives no
        // response or throws, and parseResponse also returns null for a reply it cannot decode.
        QHttpRequest request = QHttpRequest.create(AccountUrls.accountInitUrl(), QHttpRequest.RequestMethod.POST, body, null, true);
        try {
            HttpClient httpClient = new HttpClient();
            HttpResponse response = httpClient.execute(request, false);
            if (response == null) {
                return null;
            }
            jsInfo = this.parseResponse(response);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return jsInfo;
    }
}
