// Stand-in for the maker's analytics SDK (com.xiaomi.onetrack), which can't be had here.
// No network: every tracked event is kept in memory (with the common properties) for tests to read.
package com.xiaomi.onetrack;

import android.content.Context;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class OneTrack {
    public enum Mode { SDK }

    /** Every event tracked by any instance: "event" = name, then common and event properties. */
    public static final List<Map<String, Object>> TRACKED = new CopyOnWriteArrayList<>();

    private static boolean debugMode;

    private final Configuration configuration;
    private boolean privacyPolicyAccepted;
    private volatile Map<String, Object> commonProperties = new HashMap<>();

    private OneTrack(Configuration configuration) {
        this.configuration = configuration;
    }

    public static OneTrack createInstance(Context context, Configuration configuration) {
        return new OneTrack(configuration);
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public void setCustomPrivacyPolicyAccepted(boolean accepted) {
        privacyPolicyAccepted = accepted;
    }

    /** No OAID provider exists on this host, so the id is empty. */
    public String getOAID(Context context) throws OnMainThreadException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new OnMainThreadException("getOAID must not be called on the main thread");
        }
        return "";
    }

    public void setCommonProperty(Map<String, Object> properties) {
        commonProperties = new HashMap<>(properties);
    }

    public void track(String event, Map<String, Object> properties) {
        Map<String, Object> record = new HashMap<>(commonProperties);
        if (properties != null) {
            record.putAll(properties);
        }
        record.put("event", event);
        TRACKED.add(record);
    }
}
