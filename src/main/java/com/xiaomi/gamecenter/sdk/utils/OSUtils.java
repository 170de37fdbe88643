package com.xiaomi.gamecenter.sdk.utils;

import android.text.TextUtils;

import com.xiaomi.gamecenter.sdk.support.DeviceUtils;

/** Tells which vendor ROM runs, from the system properties. */
public class OSUtils {
    public enum ROM {
        MIUI("ro.miui.ui.version.name", "ro.miui.ui.version.code"),
        /**
         * OTHER has no keys, so property() returns "" and its version and code are always unknown.
         */
        OTHER(null, null);

        private final String versionKey;
        private final String baseKey;

        ROM(String versionKey, String baseKey) {
            this.versionKey = versionKey;
            this.baseKey = baseKey;
        }

        /** The ROM's version code, negative when unknown. */
        public int getBaseVersion() {
            String code = property(baseKey);
            try {
                // Surrounding spaces are trimmed. A non-numeric code gives -1 instead of an
                // exception.
                return TextUtils.isEmpty(code) ? -1 : Integer.parseInt(code.trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        /** The ROM's version name (e.g. "V14"), null when unknown. */
        public String getVersion() {
            String name = property(versionKey);
            return TextUtils.isEmpty(name) ? null : name;
        }
    }

    public static ROM getRom() {
        // MIUI is chosen on a non-empty version name alone; the code key is not read here.
        return TextUtils.isEmpty(property(ROM.MIUI.versionKey)) ? ROM.OTHER : ROM.MIUI;
    }

    /** A system property, or "" when it is missing (DeviceUtils answers "empty" for that). */
    private static String property(String key) {
        // A null key returns "" without asking DeviceUtils.
        String value = key == null ? "" : DeviceUtils.getSystemProperty(key);
        return "empty".equals(value) ? "" : value;
    }

}
