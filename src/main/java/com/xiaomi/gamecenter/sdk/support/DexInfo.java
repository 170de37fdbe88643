package com.xiaomi.gamecenter.sdk.support;

import android.text.TextUtils;

public class DexInfo {
    String md5;
    String name;
    String url;
    String id;
    int version;

    public DexInfo() {
    }

    private boolean isPresent(String value) {
        return !TextUtils.isEmpty(value) && !TextUtils.equals("null", value);
    }

    public String getDexName() {
        return this.name + ".dex";
    }

    public String getUrl() {
        return this.url;
    }

    public boolean isValid() {
        return this.isPresent(this.md5) && this.isPresent(this.name) && this.isPresent(this.url);
    }
}
