package com.xiaomi.gamecenter.sdk.ui;

/**
 * Outcomes a page hands to its host.
 */
public class ActionTransfor {
    /**
     * BaseActivity.postResult maps ACTION_FAIL to RESULT_CANCELED and every other value to
     * RESULT_OK.
     */
    public enum ActionResult {
        ACTION_OK,
        ACTION_FAIL
    }
}
