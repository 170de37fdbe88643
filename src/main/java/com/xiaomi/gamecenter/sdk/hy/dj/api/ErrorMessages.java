package com.xiaomi.gamecenter.sdk.hy.dj.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Texts for the result codes an order query can end with.
 */
public final class ErrorMessages {
    public static final Map<Integer, String> MESSAGES;

    static {
        Map<Integer, String> m = new HashMap<>();
        m.put(185, "订单查询超时");
        m.put(3060, "订单查询失败");
        // Puts into the result throw. A code with no entry gives null from get.
        MESSAGES = Collections.unmodifiableMap(m);
    }
}
