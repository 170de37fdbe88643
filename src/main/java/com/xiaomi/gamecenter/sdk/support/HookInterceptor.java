package com.xiaomi.gamecenter.sdk.support;

public interface HookInterceptor {
    boolean matches(MethodCall call);

    Object invoke(MethodCall call);

    String getName();

    void onLog(String msg);
}
