package com.xiaomi.gamecenter.sdk.support;

public class PatchEntry {
    public String key;
    public String value;
}
