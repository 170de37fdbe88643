package com.xiaomi.gamecenter.sdk.support;

public class DispatchResult {
    public boolean handled;
    public Object result;
}
