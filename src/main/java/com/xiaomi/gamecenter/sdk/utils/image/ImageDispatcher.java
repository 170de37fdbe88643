/*
 * Contract through which an ImageRequest binds its view and submits its load task.
 */
package com.xiaomi.gamecenter.sdk.utils.image;

/**
 * 图片加载分发器
 */

public interface ImageDispatcher {

    void bindView(int requestId);
    void submit(ImageLoadTask task);

}
