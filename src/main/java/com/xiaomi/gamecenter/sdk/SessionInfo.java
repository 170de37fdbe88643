package com.xiaomi.gamecenter.sdk;

import android.text.TextUtils;

import com.xiaomi.gamecenter.sdk.ui.account.store.SessionStore;
import com.xiaomi.gamecenter.sdk.utils.PayUtil;

/** A read-only view of the current session. */
public class SessionInfo {
    /** The signed-in uid as a number, 0 when there is none. */
    public static long getFuid() {
        String uid = PayUtil.getUid();
        // An empty or null uid gives 0. A non-numeric uid makes Long.parseLong throw
        // NumberFormatException.
        return TextUtils.isEmpty(uid) ? 0 : Long.parseLong(uid);
    }

    public static String getExtra() {
        // Null when no session is stored; getSessionId behaves the same way.
        com.xiaomi.gamecenter.sdk.user2.SessionInfo info = SessionStore.getInstance().getSessionInfo();
        return info == null ? null : info.getExtra();
    }

    public static String getSessionId() {
        com.xiaomi.gamecenter.sdk.user2.SessionInfo info = SessionStore.getInstance().getSessionInfo();
        return info == null ? null : info.getSessionId();
    }
}
