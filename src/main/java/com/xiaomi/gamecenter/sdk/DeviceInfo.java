/*
 * Holds device and game facts as static fields for the requests. userAgent is built at class load,
 * so it is set even before init. init rebuilds it and fills networkType, carrier and gameVersion,
 * leaving each null when its lookup fails.
 */
package com.xiaomi.gamecenter.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.xiaomi.gamecenter.sdk.reqs.ReqInit;
import com.xiaomi.gamecenter.sdk.support.OneTrackHelper;

import vendor.common.channel.core.util.ContextUtils;

/** Device and game facts the requests send, filled by {@link #init(Context)}. */
public class DeviceInfo {
    public static final String servicePackageName = "com.xiaomi.gamecenter.sdk.service";

    /** The IMEI is not readable on current Android versions, so it and its digests are empty. */
    public static String imei = "";
    public static String imeiMd5 = "";
    public static String imeiSha1 = "";
    public static String userAgent = buildUserAgent();
    public static String networkType;
    public static String carrier;
    public static String gameVersion;

    public static void init(Context context) {
        userAgent = buildUserAgent();
        // Each lookup has its own try, so a failing network service still lets carrier and
        // gameVersion be filled.
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo net = cm == null ? null : cm.getActiveNetworkInfo();
            // The active network's type name, such as "WIFI" or "MOBILE"; null with no active
            // network or no service.
            networkType = net == null ? null : net.getTypeName();
        } catch (Exception e) {
            networkType = null;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            carrier = tm == null ? null : tm.getNetworkOperatorName();
        } catch (Exception e) {
            carrier = null;
        }
        gameVersion = getClientVersion(context);
    }

    private static String buildUserAgent() {
        // Joins five build fields with '|': manufacturer, model, release, incremental build and
        // SDK level, e.g. M|X|13|7|33.
        return Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.VERSION.RELEASE + "|" + Build.VERSION.INCREMENTAL
                + "|" + Build.VERSION.SDK_INT;
    }

    public static String getChannel(Context context) {
        return ContextUtils.getChannel(context);
    }

    public static String getOaid() {
        return OneTrackHelper.getOaid();
    }

    /** The game's versionName, or null when it can't be read. */
    public static String getClientVersion(Context context) {
        // Reads the version of this app's own package.
        return ReqInit.getPackageVersion(context, context.getPackageName());
    }
}
