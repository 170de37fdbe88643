/*
 * Singleton that hands out numbered image requests, runs their load tasks on a shared executor and
 * delivers the results on a Handler. The first loadImage call runs init, which builds the maps and
 * the handler and then posts cache initialization to that handler. Tasks submitted before a ready
 * message (what 0 or -1) wait in a queue that the message flushes. A what-1 message with a Bitmap
 * shows the image and any other what shows the placeholder; after either, the request and its view
 * binding are dropped.
 */
package com.xiaomi.gamecenter.sdk.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.xiaomi.gamecenter.sdk.entry.EntryInfo;
import com.xiaomi.gamecenter.sdk.log.Logger;
import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;
import com.xiaomi.gamecenter.sdk.utils.DialogUtils;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public class ImageLoader implements ImageDispatcher {

    public static Invoker invoker;

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built object.
     */
    private static volatile ImageLoader instance;

    private ExecutorService executor;

    /**
     * Live requests by id; an entry stays until the handler processes a result for it.
     */
    private ConcurrentHashMap<Integer, ImageRequest> requests;
    /**
     * Maps each ImageView to the id of the last request bound to it.
     */
    private ConcurrentHashMap<ImageView, Integer> viewRequests;
    private LinkedList<ImageLoadTask> pendingTasks;

    private String imageKey;

    /**
     * initialized is set at the start of init; ready is set by the handler, after which submit
     * runs tasks directly.
     */
    private volatile boolean initialized = false;
    private volatile boolean ready = false;
    private boolean cacheReady = false;

    /**
     * -1 means no placeholder; showPlaceholder leaves the view alone when it sees -1.
     */
    private int defaultResId = -1;

    private AtomicInteger nextId;
    private Handler handler;

    private ImageLoader() {
    }

    public static ImageLoader getInstance() {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[0], null,
                invoker, true, 2005, new Class[0], ImageLoader.class);
        if (dispatchResult.handled)
            return (ImageLoader) dispatchResult.result;
        // Double-checked locking: the outer test skips the lock once the instance exists, and the
        // inner test stops two threads from both creating one.
        if (instance == null)
            synchronized (ImageLoader.class) {
                if (instance == null)
                    instance = new ImageLoader();
            }
        return instance;
    }

    private void init(final Context context) {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{context}, this,
                invoker, false, 2006, new Class[]{Context.class}, Void.TYPE);
        if (dispatchResult.handled)
            return;
        // Set first so later loadImage calls skip init.
        this.initialized = true;
        if (this.requests == null) {
            this.nextId = new AtomicInteger();
            this.requests = new ConcurrentHashMap<>();
            this.nextId.getAndSet(0);
        }
        this.executor = DialogUtils.getExecutor();
        this.viewRequests = new ConcurrentHashMap<>();
        // Handler() binds to the calling thread's Looper, so the first loadImage must run on a
        // thread that has one, and every result is handled on that thread.
        this.handler = new Handler() {
            public static Invoker invoker;

            @Override
            public void handleMessage(Message message) {
                DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{message}, this,
                        invoker, false, 2011, new Class[]{Message.class}, Void.TYPE);
                if (dispatchResult.handled)
                    return;
                // arg1 carries the request id; a message whose id is no longer in the map is
                // ignored, so each request is finished at most once.
                int requestId = message.arg1;
                if (!requests.containsKey(requestId))
                    return;
                switch (message.what) {
                    // What 0 means: the cache can serve stored images, so cacheReady is set, then
                    // readiness is handled the same way as for -1.
                    case 0:
                        cacheReady = true;
                        // 继续执行下一分支
                    case -1:
                        ready = true;
                        // Queued tasks are flushed once. The ready message names no request, so
                        // it returns before the cleanup below and never finishes request 0.
                        if (pendingTasks != null) {
                            if (executor == null) {
                                executor = DialogUtils.getExecutor();
                            }
                            for (ImageLoadTask task : pendingTasks) {
                                // Unless cacheReady was set, every task is forced to network-only
                                // loading.
                                if (!cacheReady) {
                                    task.setNetworkOnly();
                                }
                                executor.submit(task);
                            }
                            return;
                        }
                        return;
                    case 1:
                        // A what-1 message without a Bitmap falls through to the placeholder.
                        if (message.obj != null && message.obj instanceof Bitmap) {
                            requests.get(requestId).onBitmapLoaded((Bitmap) message.obj);
                            break;
                        }
                        // 继续执行下一分支
                    default:
                        requests.get(requestId).showPlaceholder();
                }
                // If a newer request took this view, bindView already cleared this request's view,
                // so only a binding this request still owns is removed.
                if (requests.get(requestId).getImageView() != null) {
                    viewRequests.remove(requests.get(requestId).getImageView());
                }
                requests.remove(requestId);
            }
        };
        // Posted so that cache initialization runs on the handler's thread after init returns;
        // ImageCache also receives the handler.
        this.handler.post(new Runnable() {
            public static Invoker invoker;

            @Override
            public void run() {
                DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[0], this,
                        invoker, false, 2012, new Class[0], Void.TYPE);
                if (dispatchResult.handled)
                    return;
                ImageCache.getInstance().init(context.getApplicationContext(), handler);
            }
        });
    }

    @Override
    public void bindView(int requestId) {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(
                new Object[]{requestId}, this, invoker, false, 2009, new Class[]{Integer.TYPE}, Void.TYPE);
        if (dispatchResult.handled)
            return;
        // viewRequests exists only after init, which loadImage triggers; a bind before that is
        // logged and ignored.
        if (this.viewRequests == null) {
            Logger.e("MiGameImgLoader", "ImgList is null!");
            return;
        }
        // A view already held by an earlier request is taken from it: with request 3 on view V,
        // binding request 7 clears 3's view and maps V to 7, so a late bitmap for 3 cannot replace
        // 7's.
        if (this.viewRequests.containsKey(this.requests.get(requestId).getImageView())) {
            this.requests.get(this.viewRequests.get(this.requests.get(requestId).getImageView())).clearView();
        }
        this.viewRequests.put(this.requests.get(requestId).getImageView(), requestId);
    }

    @Override
    public void submit(ImageLoadTask task) {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{task}, this,
                invoker, false, 2010, new Class[]{ImageLoadTask.class}, Void.TYPE);
        if (dispatchResult.handled)
            return;
        if (task == null) {
            return;
        }
        // The task gets the handler whose messages are processed in init.
        task.setHandler(this.handler);
        // Once ready, tasks go straight to the executor; before that they are queued for the ready
        // message to flush.
        if (this.ready) {
            if (this.executor == null) {
                this.executor = DialogUtils.getExecutor();
            }
            if (!this.cacheReady) {
                task.setNetworkOnly();
            }
            this.executor.submit(task);
        } else {
            if (this.pendingTasks == null) {
                this.pendingTasks = new LinkedList<>();
            }
            this.pendingTasks.add(task);
        }
    }

    public ImageRequest loadForEntry(Context context, EntryInfo entryInfo) {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{context, entryInfo}, this, invoker, false, 2008,
                new Class[]{Context.class, EntryInfo.class}, ImageRequest.class);
        if (dispatchResult.handled)
            return (ImageRequest) dispatchResult.result;
        return loadImage(context, entryInfo.getImageUrl());
    }

    public ImageRequest loadImage(Context context, String url) {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{context, url},
                this, invoker, false, 2007, new Class[]{Context.class, String.class}, ImageRequest.class);
        if (dispatchResult.handled)
            return (ImageRequest) dispatchResult.result;
        // The context passed on the first call sets up the loader and the cache.
        if (!initialized)
            init(context);
        this.imageKey = url;
        // The id is read and incremented in one step, and the request takes the url passed in, so
        // concurrent calls each get their own id and url.
        ImageRequest request = new ImageRequest(this.nextId.getAndIncrement(), url, this);
        // Every request starts with the loader's default placeholder, which is -1 unless changed.
        request.setPlaceholderResId(this.defaultResId);
        // Registered under its id so the handler can find it when a result arrives.
        this.requests.put(request.getRequestId(), request);
        return request;
    }
}
