package com.xiaomi.gamecenter.sdk.anti.model;

/**
 * The signed-in player whose time is reported. setAdult is called only for a verified outcome,
 * so it also marks the player as verified; an unverified player is a visitor.
 */
public class UserInfo {
    private final String fuid;
    private final String openId;
    private final String openSession;
    private String pi;
    private boolean adult;
    private boolean verified;
    private boolean visitorEnabled;

    public UserInfo(String fuid, String openId, String openSession) {
        this.fuid = fuid;
        this.openId = openId;
        this.openSession = openSession;
    }

    public String getFuid() {
        return fuid;
    }

    public String getOpenId() {
        return openId;
    }

    public String getOpenSession() {
        return openSession;
    }

    public String getPi() {
        return pi;
    }

    public void setPi(String pi) {
        this.pi = pi;
    }

    /**
     * Any call marks the player verified, so setAdult(false) gives a verified minor.
     */
    public void setAdult(boolean adult) {
        this.adult = adult;
        this.verified = true;
    }

    public void setVisitorEnabled(boolean visitorEnabled) {
        this.visitorEnabled = visitorEnabled;
    }

    public boolean isVerified() {
        return verified;
    }

    /**
     * True for any player never set adult, including an unverified visitor. Check isVisitor first
     * when the two must differ.
     */
    public boolean isMinor() {
        return !adult;
    }

    public boolean isVisitor() {
        return !verified;
    }

    /**
     * Reflects only setVisitorEnabled, and is false by default.
     */
    public boolean isAllowed() {
        return visitorEnabled;
    }
}
