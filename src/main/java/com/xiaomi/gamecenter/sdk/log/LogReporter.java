package com.xiaomi.gamecenter.sdk.log;

import android.content.Context;

/** No log upload URL exists in the tree: a scene is only written to the log. */
public class LogReporter {
    /**
     * Built eagerly and holds no state, so getInstance never returns null.
     */
    private static final LogReporter INSTANCE = new LogReporter();

    public static LogReporter getInstance() {
        return INSTANCE;
    }

    public void upload(Context context, String scene) {
        Logger.log("LogReporter", "upload log, scene=" + scene);
    }
}
