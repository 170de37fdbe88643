/*
 * Holds one patch strategy's descriptor (strategy id, file hash, target version, download URL,
 * patch class name and validity) and derives the dex file names from it.
 */
package com.xiaomi.gamecenter.sdk.support;

public class PatchInfo implements Cloneable {
    /**
     * 策略ID
     */
    private String strategyId;
    /**
     * 文件md5值, 作为唯一id
     */
    private String md5;
    /**
     * 需要修改的目标 version
     */
    private String targetVersion;
    /**
     * 补丁文件的下载URL
     */
    private String fixPackageUrl;
    /**
     * 目标补丁类名
     */
    private String patchClassName;
    /**
     * 策略是否是有效的
     */
    private boolean valid;

    /**
     * Copies every field through Object.clone; the catch cannot fire because the class implements
     * Cloneable, so null is not returned in practice.
     */
    @Override
    public PatchInfo clone() {
        PatchInfo other = null;
        try {
            other = (PatchInfo) super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return other;
    }

    /**
     * The hash doubles as the file name, so md5 "ab12" gives "ab12.dex".
     */
    public String getDexName() {
        return md5 + ".dex";
    }

    public String getStrategyId() {
        return strategyId;
    }

    public String getFixPackageUrl() {
        return fixPackageUrl;
    }

    public String getTargetVersion() {
        return targetVersion;
    }

    public String getTempDexName() {
        return patchClassName + "_temp" + ".dex";
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

}
