package com.xiaomi.gamecenter.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.gamecenter.sdk.support.PrefsHelper;

/** Remembers the first channel the game was seen with, per app id. */
public class ChannelRecorder {
    /**
     * synchronized so that two concurrent first calls cannot both read empty and store different
     * channels.
     */
    public static synchronized String getFirstChannel(Context context, String appId) {
        String key = "first_channel_" + appId;
        String first = PrefsHelper.getString(context, key);
        // An empty stored value counts as unrecorded, so an empty channel is looked up and stored
        // again on every call.
        if (TextUtils.isEmpty(first)) {
            first = DeviceInfo.getChannel(context);
            PrefsHelper.putString(context, key, first);
        }
        return first;
    }
}
