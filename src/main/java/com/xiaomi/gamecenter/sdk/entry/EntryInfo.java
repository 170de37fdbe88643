package com.xiaomi.gamecenter.sdk.entry;

/**
 * An entry shown with an image (ImageLoader.loadForEntry).
 */
public class EntryInfo {
    private final String imageUrl;

    /**
     * Immutable. The URL is kept exactly as passed.
     */
    public EntryInfo(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
