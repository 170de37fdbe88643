/*
 * Callback contract with two hooks: an error carrying an integer code and message, and a plain
 * message.
 */
package com.xiaomi.gamecenter.sdk.init;

public interface InitCallback {
    void onError(int code, String msg);

    void onMessage(String msg);
}
