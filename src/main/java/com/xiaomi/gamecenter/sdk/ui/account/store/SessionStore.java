/*
 * A single process-wide holder of the current SessionInfo, reached through getInstance.
 */
package com.xiaomi.gamecenter.sdk.ui.account.store;

import com.xiaomi.gamecenter.sdk.user2.SessionInfo;

/** Holds the current sign-in session (null when there is none). */
public class SessionStore {
    private static final SessionStore INSTANCE = new SessionStore();

    /**
     * Volatile, so a session set on one thread is seen by reads on other threads. Each set simply
     * replaces the value, so the last writer wins.
     */
    private volatile SessionInfo sessionInfo;

    public static SessionStore getInstance() {
        return INSTANCE;
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public void setSessionInfo(SessionInfo sessionInfo) {
        this.sessionInfo = sessionInfo;
    }
}
