package com.xiaomi.gamecenter.sdk.hy.dj.codec;

import android.text.TextUtils;

import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class QueryString {
    public static Invoker hookDispatcher;

    // Joins the non-empty entries as key=value pairs, sorted by key and separated by '&'
    public static String buildQuery(Map<String, String> map) {
        // When the dispatcher reports the call as handled, its value replaces the whole method
        // body.
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{map}, null, hookDispatcher, true, 788, new Class[]{Map.class}, String.class);
        if (result.handled) {
            return (String) result.result;
        }
        String query = "";
        // Keys are sorted so the same map always yields the same string, whatever its iteration
        // order.
        List<String> names = new ArrayList<>(map.keySet());
        Collections.sort(names);
        int i = 0;
        while (i < names.size()) {
            String name = names.get(i);
            String paramValue = map.get(name);
            // Entries whose value is null or "" are left out entirely.
            if (!TextUtils.isEmpty(paramValue)) {
                // The separator goes before each pair but the first written, so a left-out last
                // entry leaves no trailing separator.
                if (query.length() > 0) {
                    query = query + "&";
                }
                query = query + name + "=" + paramValue;
            }
            i++;
        }
        return query;
    }
}
