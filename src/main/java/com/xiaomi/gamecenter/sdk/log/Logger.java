/*
 * Thin static wrapper over android.util.Log. The log, print, logWithTag and info variants all
 * write at info level, d and debug write at debug level, e and error at error level, and verbose
 * at verbose level. One-argument forms use the tag MiGameSDK. reset only writes the word reset at
 * debug level under the given tag. Both stack-trace methods return Log.getStackTraceString.
 */
package com.xiaomi.gamecenter.sdk.log;

import android.util.Log;

public class Logger {
    public static final String TAG_PREFIX = "MiGameSDK";

    public static void log(String msg) {
        info(TAG_PREFIX, msg);
    }

    public static void log(String tag, String msg) {
        info(tag, msg);
    }

    public static void logWithTag(String tag, String msg) {
        info(tag, msg);
    }

    public static void print(String tag, String msg) {
        info(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String msg) {
        debug(msg);
    }

    public static void debug(String msg) {
        Log.d(TAG_PREFIX, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void reset(String tag) {
        Log.d(tag, "reset");
    }

    public static String stackTrace(Throwable t) {
        return Log.getStackTraceString(t);
    }

    public static String getStackTrace(Throwable t) {
        return Log.getStackTraceString(t);
    }
}
