package com.xiaomi.gamecenter.sdk.anti;

/**
 * Anti-addiction settings: the global switches, and per instance the alert text in AntiMsgInfo
 * JSON form.
 */
public class AntiConfig {
    /**
     * The anti-addiction switch; on unless the host turns it off.
     */
    public static boolean enabled = true;
    /**
     * Allows the visitor panel; off unless the host turns it on.
     */
    public static boolean visitorEnabled = false;

    /**
     * Every %s in a content item is replaced with the played time. order sorts the content items.
     */
    public static final String DEFAULT_ALERT_MSG = "{\"title\":{\"text\":\"防沉迷提示\",\"order\":0},"
            + "\"content\":[{\"text\":\"今日已游戏 %s\",\"order\":1},"
            + "{\"text\":\"根据防沉迷规定，您今日的游戏时间已用完，请注意休息。\",\"order\":2}],"
            + "\"button\":{\"text\":\"退出游戏\",\"order\":0}}";

    private final String alertMsg;

    public AntiConfig() {
        // Every instance carries the default text, since no constructor takes another message.
        this.alertMsg = DEFAULT_ALERT_MSG;
    }

    public String getAlertMsg() {
        return alertMsg;
    }
}
