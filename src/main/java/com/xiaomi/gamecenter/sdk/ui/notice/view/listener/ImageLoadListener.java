package com.xiaomi.gamecenter.sdk.ui.notice.view.listener;

/**
 * The key comes with a failure as well, so concurrent loads can be told apart.
 */
public interface ImageLoadListener {
    /** key is the image url of the request. */
    void onLoadResult(boolean success, String key);
}
