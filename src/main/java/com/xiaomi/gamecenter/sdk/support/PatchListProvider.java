package com.xiaomi.gamecenter.sdk.support;

import java.util.List;

public interface PatchListProvider {
    List<PatchEntry> getPatches();
}
