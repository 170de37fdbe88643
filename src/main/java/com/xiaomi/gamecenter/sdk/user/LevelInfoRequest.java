/*
 * Fetches a user's level information with one GET request to a staging or production endpoint,
 * chosen by LogConfig.isStaging. The uuid and the URL-encoded token are sent as query parameters.
 * LevelInfo is built from the "data" object of a response whose "code" is 200. Transport failures,
 * an empty body, any other code or missing data all return null, while malformed JSON throws
 * JSONException to the caller.
 */
package com.xiaomi.gamecenter.sdk.user;

import android.content.Context;

import com.xiaomi.gamecenter.sdk.entry.LevelInfo;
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

public class LevelInfoRequest {
	// Hook consulted by PatchDispatcher before each method body runs.
	public static Invoker dispatchInfo;

	public static LevelInfo fetchLevelInfo(Context context, long uuid,
			String serviceToken) throws UnsupportedEncodingException, JSONException {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{context, uuid, serviceToken}, null, dispatchInfo, true, 955, new Class[]{Context.class, long.class, String.class}, LevelInfo.class);
        if (dispatchResult.handled) {
            return (LevelInfo) dispatchResult.result;
        }
		// For uuid 42 and token "a b" the query is "?fuid=42&token=a+b". A null token makes
		// URLEncoder.encode throw before any request is sent.
		QHttpRequest request = QHttpRequest.create(getLevelUrl() + "?fuid=" + uuid + "&token="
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

		// Parsed outside the try block, so a non-JSON body propagates as JSONException instead of
		// returning null.
		JSONObject result = new JSONObject(new String(response.getBody()));

		// A missing "code" reads as 0 and so also returns null.
		if (result.optInt("code") != 200)
			return null;
		JSONObject data = result.optJSONObject("data");
		if(data == null)
            return null;
		return new LevelInfo(data);
	}

	private static String getLevelUrl() {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[0], null, dispatchInfo, true, 956, new Class[0], String.class);
        if (dispatchResult.handled) {
            return (String) dispatchResult.result;
        }
        // Staging uses plain http on a test host, and production uses https.
        return LogConfig.isStaging() ? "http://test-two.example/vip/api/sdk/user/level"
                : "https://api.example/migcvip/api/sdk/user/level";
    }
}
