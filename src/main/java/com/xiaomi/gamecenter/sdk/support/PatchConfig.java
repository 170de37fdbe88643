/*
 * Settings source exposing a base URL, a version, an enabled flag, a key and a map of string
 * parameters.
 */
package com.xiaomi.gamecenter.sdk.support;

import java.util.HashMap;

public interface PatchConfig {
    String getBaseUrl();

    String getVersion();

    boolean isEnabled();

    String getKey();

    HashMap<String, String> getParams();
}
