/*
 * Builder-style request for one image: it holds the url key, target view, listener, placeholder,
 * processor and cache flag. into binds the view through the dispatcher, and dispatch turns the
 * request into an ImageLoadTask sized to the view and submits it. The loader later calls
 * onBitmapLoaded or showPlaceholder. The dispatcher and listener are held weakly, so once either
 * is collected the calls that need it do nothing.
 */
package com.xiaomi.gamecenter.sdk.utils.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.xiaomi.gamecenter.sdk.log.Logger;
import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;
import com.xiaomi.gamecenter.sdk.ui.notice.view.listener.ImageLoadListener;

import java.lang.ref.WeakReference;

/**
 * 图片加载请求
 */

public class ImageRequest {
    public static Invoker invoker;
    private WeakReference<ImageDispatcher> dispatcher;
    private String key;
    private ImageView imageView;
    private WeakReference<ImageLoadListener> listener;
    /**
     * -1 means no placeholder is shown.
     */
    private int placeholderResId = -1;
    private BitmapProcessor processor;
    /**
     * Passed on to the load task built in dispatch.
     */
    private boolean cacheEnabled = true;
    private final int requestId;//每个请求一个ID，相同的key请求也要生成不同的ID

    public ImageRequest(int requestId, String key, ImageDispatcher dispatcher) {
        this.key = key;
        this.dispatcher = new WeakReference<ImageDispatcher>(dispatcher);
        this.requestId = requestId;
    }

    public ImageRequest disableCache() {
        this.cacheEnabled = false;
        return this;
    }

    public ImageRequest setPlaceholderResId(int resId) {
        this.placeholderResId = resId;
        return this;
    }

    public ImageRequest into(ImageView imageView) {
        DispatchResult dispatchResult =
                PatchDispatcher.dispatch(new Object[]{imageView}, this, invoker, false, 2036, new Class[]{ImageView.class}, ImageRequest.class);
        if (dispatchResult.handled) {
            return (ImageRequest) dispatchResult.result;
        }
        // A null view returns null and binds nothing.
        if (imageView == null) {
            return null;
        }
        this.imageView = imageView;
        // The view is stored before bindView, because the loader reads it back through
        // getImageView.
        if (this.dispatcher != null && this.dispatcher.get() != null) {
            this.dispatcher.get().bindView(this.getRequestId());
        }
        return this;
    }

    public ImageRequest setProcessor(BitmapProcessor processor) {
        this.processor = processor;
        return this;
    }

    public ImageRequest setListener(ImageLoadListener listener) {
        this.listener = new WeakReference<ImageLoadListener>(listener);
        return this;
    }

    void onBitmapLoaded(Bitmap bitmap) {
        DispatchResult dispatchResult =
                PatchDispatcher.dispatch(new Object[]{bitmap}, this, invoker, false, 2038, new Class[]{Bitmap.class}, Void.TYPE);

        if (dispatchResult.handled) {
            return;
        }
        Logger.d("ImageLoader loadImg");
        // The listener hears of success even when a newer request has cleared the view.
        if (this.listener != null && this.listener.get() != null) {
            this.listener.get().onLoadResult(true, this.key);
        }
        if (this.imageView == null) {
            return;
        }
        this.imageView.setImageBitmap(bitmap);
        // postInvalidate asks for a redraw and may be called from any thread.
        this.imageView.postInvalidate();
    }

    public void dispatch() {
        DispatchResult dispatchResult =
                PatchDispatcher.dispatch(new Object[]{}, this, invoker, false, 2037, new Class[0], Void.TYPE);

        if (dispatchResult.handled) {
            return;
        }
        // Must follow into, since the task size is read from the bound view.
        if (this.dispatcher != null && this.dispatcher.get() != null) {
            int width = this.imageView.getWidth();
            int height = this.imageView.getHeight();

            // Before layout getWidth is 0, so the measured size is used: a view measured at 120
            // but not yet laid out gives 120, and both may still be 0.
            if (width <= 0) {
                width = this.imageView.getMeasuredWidth();
            }
            if (height <= 0) {
                height = this.imageView.getMeasuredHeight();
            }
            this.dispatcher.get().submit(new ImageLoadTask(this.key, width, height, this.getRequestId(),
                    this.processor, this.cacheEnabled));
        }
    }

    int getRequestId() {
        return this.requestId;
    }

    /**
     * Called by the loader when a newer request binds the same view, so this request's result no
     * longer touches it.
     */
    void clearView() {
        this.imageView = null;
    }

    void showPlaceholder() {
        DispatchResult dispatchResult =
                PatchDispatcher.dispatch(new Object[]{}, this, invoker, false, 2039, new Class[0], Void.TYPE);

        if (dispatchResult.handled) {
            return;
        }
        Logger.d("ImageLoader loadDefaultImg");
        // Failure is reported to the listener with false even when no view or placeholder is set.
        if (this.listener != null && this.listener.get() != null) {
            this.listener.get().onLoadResult(false, this.key);
        }
        if (this.imageView != null && this.placeholderResId != -1) {
            // The placeholder is set as the background, so an image set earlier is still drawn
            // over it.
            this.imageView.setBackgroundResource(this.placeholderResId);
            this.imageView.invalidate();
        }
    }

    ImageView getImageView() {
        return this.imageView;
    }

}
