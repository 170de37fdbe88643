package com.xiaomi.gamecenter.sdk;

/**
 * Outcome of a real-name check. onFinish fires first, once the check request has finished;
 * then onSuccess (the caller may proceed) or onFailure (it may not).
 */
public interface VerifyListener {
    /**
     * Comes after onFinish. Either this or onFailure follows, not both.
     */
    void onSuccess();

    void onFailure();

    void onFinish();
}
