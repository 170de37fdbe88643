package com.xiaomi.gamecenter.sdk.log;

/**
 * The SDK environment: release (default), staging or debug, read on each call from the
 * system property "gamesdk.env".
 */
public class LogConfig {
    public static final String ENV_PROPERTY = "gamesdk.env";

    /**
     * Any value other than "staging" or "debug", including a case variant such as "Debug", counts
     * as release.
     */
    private static String env() {
        return System.getProperty(ENV_PROPERTY, "release");
    }

    public static boolean isStaging() {
        return "staging".equals(env());
    }

    public static boolean isDebug() {
        return "debug".equals(env());
    }

    public static boolean isReleaseMode() {
        return !isStaging() && !isDebug();
    }
}
