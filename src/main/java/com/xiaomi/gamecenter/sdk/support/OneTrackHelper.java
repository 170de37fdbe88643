/*
 * Wraps the OneTrack analytics client for patch events. init creates the client, then on a
 * background task it fetches the OAID, releases the latch that getOaid waits on, installs shared
 * properties and only then marks the helper initialized. Events sent before that last step are
 * dropped without error, and track swallows anything the client throws.
 */
package com.xiaomi.gamecenter.sdk.support;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.xiaomi.onetrack.Configuration;
import com.xiaomi.onetrack.OnMainThreadException;
import com.xiaomi.onetrack.OneTrack;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class OneTrackHelper {

    private static OneTrack oneTrack;
    private static boolean initialized = false;
    private static String oaid = "";
    /**
     * Counted down once, after the background fetch in init stores the OAID; if that fetch throws,
     * it stays at one and every later getOaid call waits the full timeout.
     */
    private static final CountDownLatch oaidLatch = new CountDownLatch(1);;

    /**
     * The OAID put here is the value init stored just before, so the shared properties carry the
     * fetched id rather than the empty default.
     */
    private static Map<String, Object> buildCommonProperties(PatchConfig config) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("timestamp", DeviceUtils.getCurrentTime());
        properties.put("appId", config.getBaseUrl());
        properties.put("versionCode", config.getKey());
        properties.put("androidApi", "" + Build.VERSION.SDK_INT);
        properties.put("osVersion", DeviceUtils.getRomVersion());
        properties.put("oaid", oaid);
        properties.put("deviceName", DeviceUtils.getDeviceInfo());

        return properties;
    }

    /**
     * 请确保在onetrack初始化之后调用，否则将会取到空的oaid
     */
    public static String getOaid() {
        // Waits at most one second; a timeout or interrupt falls through and returns whatever is
        // stored, which is still empty if the fetch has not finished.
        if (TextUtils.isEmpty(oaid) || oaidLatch.getCount() > 0) {
            try {
                oaidLatch.await(1000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }
        }
        return oaid;
    }

    public static void init(Context cxt, String appId, PatchConfig config) {
        Configuration configuration = new Configuration.Builder()
                .setAppId(appId)
                .setMode(OneTrack.Mode.SDK)
                .setUseCustomPrivacyPolicy(true)
                .build();

        oneTrack = OneTrack.createInstance(cxt, configuration);
        OneTrack.setDebugMode(false);
        oneTrack.setCustomPrivacyPolicyAccepted(true);

        // getOAID raises OnMainThreadException when called on the main thread, so the fetch runs
        // on the background task; that exception leaves the helper uninitialized for good.
        BackgroundTask.getInstance().post(() -> {
             try {

                 oaid = oneTrack.getOAID(cxt);
                 oaidLatch.countDown();
                 oneTrack.setCommonProperty(buildCommonProperties(config));

                 // Set last, so no event is sent before the common properties are attached.
                 initialized = true;

             } catch (OnMainThreadException ignore) {

             }
        });
    }

    public static void trackPatchEvent(int number, int patchId) {
        if (!initialized) return;

        Map<String, Object> properties = new HashMap<>();
        properties.put("num", number);
        properties.put("patch_id", patchId);
        track(properties);
    }

    private static void track(Map<String, Object> properties) {
        if (!initialized) return;

        try {
            oneTrack.track("EVENT_PATCH", properties);
        } catch (Throwable ignore) {

        }
    }
}
