/*
 * Holds package-private string fields filled in by code in the same package. isValid requires the
 * URL, MD5 and class-name fields to be present. getDexName simply appends .dex to the MD5, so call
 * it only on a valid instance.
 */
package com.xiaomi.gamecenter.sdk.support;

import android.text.TextUtils;

public class DexInfo {
    String fixPackageUrl;
    String fileMd5;
    String patchesInfoClassName;
    String targetVersionCode;
    int strategyId;

    public DexInfo() {
    }

    /**
     * Treats null, empty text and the literal text null as absent.
     */
    private boolean isPresent(String value) {
        return !TextUtils.isEmpty(value) && !TextUtils.equals("null", value);
    }

    public String getDexName() {
        return this.fileMd5 + ".dex";
    }

    public String getPatchesInfoClassName() {
        return this.patchesInfoClassName;
    }

    public boolean isValid() {
        return this.isPresent(this.fixPackageUrl) && this.isPresent(this.fileMd5) && this.isPresent(this.patchesInfoClassName);
    }
}
