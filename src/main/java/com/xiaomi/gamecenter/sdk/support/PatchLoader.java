/*
 * Declares the three steps a patch loader supplies: verifying a patch, reading the list of patches
 * for a context, and installing one patch.
 */
package com.xiaomi.gamecenter.sdk.support;

import android.content.Context;

import java.util.List;

public abstract class PatchLoader {

    /**
     * 检查patch合法性、有效性等
     */
    protected abstract boolean verify(PatchInfo patchInfo);

    /**
     * load patch file
     */
    protected abstract List<PatchInfo> loadPatches(Context context);

    /**
     * install patch
     */
    protected abstract boolean install(Context context, PatchInfo patchInfo);

}
