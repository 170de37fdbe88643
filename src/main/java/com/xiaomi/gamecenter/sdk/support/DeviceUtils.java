/*
 * Static helpers that read device and build details and hash strings with MD5; most of the details
 * come through reflection on android.os.SystemProperties. getDeviceInfo and getRomVersion build
 * their strings once and keep them in static fields for later calls. getSystemProperty never
 * returns null or blank text and substitutes the word empty instead, so the string building around
 * it needs no null checks.
 */
package com.xiaomi.gamecenter.sdk.support;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DeviceUtils {
    private static String cachedVersion;
    private static String cachedDeviceInfo;

    public DeviceUtils() {
    }

    /** A stable id of this device (ANDROID_ID), "" when none; never null. */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getCurrentTime() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return format.format(new Date());
    }

    /**
     * Prefers ro.product.marketname and falls back to ro.product.model when that is empty. Returns
     * an empty string if the reflective lookup throws.
     */
    public static String getMarketName() {
        String marketName = "";

        try {
            Class<?> clz = Class.forName("android.os.SystemProperties");
            Method get = clz.getMethod("get", String.class);
            marketName = (String) get.invoke(null, "ro.product.marketname");
            if (TextUtils.isEmpty(marketName)) {
                marketName = (String) get.invoke(null, "ro.product.model");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return marketName;
    }

    public static String getRomVersion() {
        if (!TextUtils.isEmpty(cachedVersion)) {
            return cachedVersion;
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(getSystemProperty("ro.build.version.release"));
            sb.append("_");
            sb.append(isAlphaBuild() ? "alpha" : (isDevelopBuild() ? "develop" : (isStableBuild() ? "stable" : "na")));
            sb.append("_");
            sb.append(Build.VERSION.INCREMENTAL);
            return cachedVersion = sb.toString();
        }
    }

    /**
     * The whole string, appId and timestamp included, is lowercased before hashing, so appIds that
     * differ only in case produce the same signature.
     */
    public static String sign(String appId, String timeStamp) {
        String unsignStr = "appId=" + appId + "&&timeStamp=" + timeStamp + "&&key=SIGN_KEY_PLACEHOLDER";
        unsignStr = unsignStr.toLowerCase();
        return md5(unsignStr);
    }

    public static String getSystemProperty(String key) {
        String ret;
        try {
            Class<?> clz = Class.forName("android.os.SystemProperties");
            Method get = clz.getMethod("get", String.class);
            ret = (String) get.invoke(null, key);
        } catch (Throwable e) {
            e.printStackTrace();
            ret = "";
        }

        // A null result, a whitespace-only result and a failed read all become the literal empty.
        return ret != null && TextUtils.getTrimmedLength(ret) > 0 ? ret : "empty";
    }

    public static String getDeviceInfo() {
        // Built on the first call only, as six pipe-separated fields: manufacturer, market name,
        // ROM version, display id, SDK level and device.
        if (cachedDeviceInfo == null) {
            cachedDeviceInfo = (new StringBuffer())
                    .append(getSystemProperty("ro.product.manufacturer"))
                    .append("|").append(getMarketName())
                    .append("|").append(getRomVersion())
                    .append("|").append(getSystemProperty("ro.build.display.id"))
                    .append("|").append(getSystemProperty("ro.build.version.sdk"))
                    .append("|").append(getSystemProperty("ro.product.device"))
                    .toString();
        }

        return cachedDeviceInfo;
    }

    private static boolean isAlphaBuild() {
        try {
            String modDevice = getSystemProperty("ro.product.mod_device");
            return modDevice.endsWith("_alpha");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean isDevelopBuild() {
        try {
            String incremental = Build.VERSION.INCREMENTAL;
            // Accepts three dot-separated groups of digits with an optional -internal suffix, such
            // as 1.2.3 or 1.2.3-internal, but not 1.2.3.4.
            if (!TextUtils.isEmpty(incremental) && incremental.matches("\\d+\\.\\d+\\.\\d+(-internal)?")) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private static boolean isStableBuild() {
        return "user".equals(Build.TYPE) && !isDevelopBuild();
    }

    /**
     * Returns the 32-character lowercase hex digest of the UTF-8 bytes, or null when MD5 or UTF-8
     * is unavailable. content must not be null.
     */
    public static String md5(String content) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(content.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        byte[] hash = digest.digest();
        StringBuilder hex = new StringBuilder(hash.length * 2);

        for (byte b : hash) {
            // Masking with 255 maps a negative byte into 0..255, and the leading zero keeps two
            // digits per byte: 0x0A gives 10, which is below 16, so the output is 0a.
            if ((b & 255) < 16) {
                hex.append("0");
            }

            hex.append(Integer.toHexString(b & 255));
        }

        return hex.toString();
    }
}
