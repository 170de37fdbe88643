/*
 * Callback base class reporting success, or failure with a message.
 */
package com.xiaomi.gamecenter.sdk.stat;

public abstract class ResultCallback {
    public abstract void onSuccess();

    public abstract void onFailure(String message);
}
