/*
 * Holds the four strings of one sign-in; every field is final and set once in the constructor, and
 * the entry AppInfo2 keeps one as its current login, null until set.
 */
package com.xiaomi.gamecenter.sdk.entry;

/** The signed-in user. */
public class LoginInfo {
    private final String uid;
    private final String openId;
    private final String session;
    private final String token;

    public LoginInfo(String uid, String openId, String session, String token) {
        this.uid = uid;
        this.openId = openId;
        this.session = session;
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public String getOpenId() {
        return openId;
    }

    public String getSession() {
        return session;
    }

    public String getToken() {
        return token;
    }
}
