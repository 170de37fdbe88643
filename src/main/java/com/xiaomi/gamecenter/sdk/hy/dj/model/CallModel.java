/*
 * Maps numeric keys to PayResultCallback objects in one static map shared by every caller, so only
 * the key needs to travel, as AppInfo's callKey. Keys come from an AtomicLong starting at 1, so
 * each put gets a new key even under concurrent calls: the first returns 1, the next 2.
 */
package com.xiaomi.gamecenter.sdk.hy.dj.model;

import com.xiaomi.gamecenter.sdk.hy.dj.PayResultCallback;
import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps result callbacks under a key, so a key (not the callback) travels in the intent.
 */
public class CallModel {
    public static Invoker hookDispatcher;
    private static final Map<Long, PayResultCallback> callbacks = new ConcurrentHashMap<>();
    private static final AtomicLong nextKey = new AtomicLong(1);

    public static long putCallback(PayResultCallback callback) {
        DispatchResult r = PatchDispatcher.dispatch(new Object[]{callback}, null, hookDispatcher, true, 700, new Class[]{PayResultCallback.class}, long.class);
        if (r.handled) {
            return (Long) r.result;
        }
        long key = nextKey.getAndIncrement();
        // ConcurrentHashMap rejects a null callback with NullPointerException.
        callbacks.put(key, callback);
        return key;
    }

    public static PayResultCallback getCallback(long key) {
        DispatchResult r = PatchDispatcher.dispatch(new Object[]{key}, null, hookDispatcher, true, 701, new Class[]{long.class}, PayResultCallback.class);
        if (r.handled) {
            return (PayResultCallback) r.result;
        }
        // An unknown key yields null.
        return callbacks.get(key);
    }
}
