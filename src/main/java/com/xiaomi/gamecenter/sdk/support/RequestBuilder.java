package com.xiaomi.gamecenter.sdk.support;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RequestBuilder {
    public static HashMap<String, String> buildParams(Context context, PatchConfig config) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (null == context || null == config) {
            return map;
        }
        String sign = "";
        String timeStamp = DeviceUtils.getCurrentTime();
        String appId = config.getBaseUrl();
        map.put("appId", appId);
        map.put("versionCode", config.getKey());

        map.put("androidApi", Build.VERSION.SDK_INT + "");
        map.put("deviceName", DeviceUtils.getDeviceInfo());
        map.put("osVersion", DeviceUtils.getRomVersion());
        map.put("oaid", OneTrackHelper.getOaid());
        map.put("timeStamp", timeStamp);
        map.put("extra", config.getVersion());

        Map<String, String> params = config.getParams();
        if (params != null && !params.isEmpty()) {
            Set<String> keys = params.keySet();
            for (String key : keys) {
                map.put(key, params.get(key));
            }
        }
        sign  = DeviceUtils.sign(config.getBaseUrl(), timeStamp);
        map.put("sign", sign);
        return map;
    }

    public static String getUrl(boolean staging) {
        if (staging) {
            return "http://hotfix-staging.example/sdkservice/api/sdkconfig/hot/fix/package";
        }
        return "https://hotfix-prod.example/sdkservice/api/sdkconfig/hot/fix/package";
    }
}
