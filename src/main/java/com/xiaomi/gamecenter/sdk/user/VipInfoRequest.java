/*
 * Fetches a user's VIP information with a single GET request. The query carries fuid and the
 * URL-encoded service token, and the host depends on LogConfig.isStaging. A VipInfo is returned
 * only when the JSON response has "code" 200 and a "data" object. Network errors, a null response
 * or body, other codes or absent data give null, and a body that is not valid JSON throws
 * JSONException.
 */
package com.xiaomi.gamecenter.sdk.user;

import android.content.Context;

import com.xiaomi.gamecenter.sdk.entry.VipInfo;
import com.xiaomi.gamecenter.sdk.log.LogConfig;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;
import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.request.HttpClient;
import com.xiaomi.gamecenter.sdk.request.HttpResponse;
import com.xiaomi.gamecenter.sdk.request.QHttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class VipInfoRequest {
	// Hook consulted by PatchDispatcher before each method body runs.
	public static Invoker dispatchInfo;

	public static VipInfo fetchVipInfo(Context context, long uuid,
			String serviceToken) throws UnsupportedEncodingException, JSONException {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{context, uuid, serviceToken}, null, dispatchInfo, true, 953, new Class[]{Context.class, long.class, String.class}, VipInfo.class);
        if (dispatchResult.handled) {
            return (VipInfo) dispatchResult.result;
        }
		// The token is URL-encoded as UTF-8, so spaces become "+". A null token throws before the
		// request is built.
		QHttpRequest request = QHttpRequest.create(getVipUrl() + "?fuid=" + uuid + "&token="
						+ URLEncoder.encode(serviceToken, "utf-8"),
                QHttpRequest.RequestMethod.GET, null, null, true);

		HttpResponse response;
		try {
			response = new HttpClient().execute(request, false);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		if (response == null || response.getBody() == null) {
			return null;
		}

		// This parse sits outside the try block, so invalid JSON reaches the caller as an
		// exception.
		JSONObject result = new JSONObject(new String(response.getBody()));

		// optInt yields 0 when "code" is absent, which also leads to null.
		if (result.optInt("code") != 200)
			return null;
		JSONObject data = result.optJSONObject("data");
		if(data == null)
            return null;
		return new VipInfo(data);
	}

	private static String getVipUrl() {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[0], null, dispatchInfo, true, 954, new Class[0], String.class);
        if (dispatchResult.handled) {
            return (String) dispatchResult.result;
        }
        return (LogConfig.isStaging() ? "http://test-one.example:8085/gamevip"
                : "https://api.example/gamevip") + "/api/sdk/user/vip";
    }
}
