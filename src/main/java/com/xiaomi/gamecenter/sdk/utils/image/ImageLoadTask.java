/*
 * A Runnable that loads one image for a request id and reports the outcome to a Handler: message 1
 * carries the bitmap, message 2 reports failure. run turns the URL into an MD5 key, tries
 * ImageCache, and otherwise downloads the image over HTTP GET and stores it; networkOnly bypasses
 * the cache for both reads and writes. A download with a requested size is decoded downsampled,
 * and an optional BitmapProcessor runs last. setHandler must be called before run, or run does
 * nothing.
 */
package com.xiaomi.gamecenter.sdk.utils.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.xiaomi.gamecenter.sdk.log.Logger;
import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;
import com.xiaomi.gamecenter.sdk.utils.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ImageLoadTask implements Runnable {
    public static Invoker patchDescriptor;

    private String imageUrl = "";

    /**
     * Zero in either dimension means no size was requested; run and downloadBitmap then fill in
     * the image's actual size.
     */
    private int reqWidth;

    private int reqHeight;

    private Handler handler;

    private boolean networkOnly = false;

    private boolean cacheToDisk = true;

    /**
     * Copied into each message's arg1 so the receiver can match the result to its request.
     */
    private final int requestId;

    private BitmapProcessor processor;

    ImageLoadTask(String url, int width, int height, int id, BitmapProcessor processor, boolean cacheOnDisk) {
        this.imageUrl = url;
        this.reqWidth = width;
        this.reqHeight = height;
        this.requestId = id;
        this.processor = processor;
        this.cacheToDisk = cacheOnDisk;
    }

    private Bitmap downloadBitmap(String url) {
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{url}, this, patchDescriptor, false, 2041,
                new Class[]{String.class}, Bitmap.class);
        if (result.handled) {
            return (Bitmap) result.result;
        }
        if (TextUtils.isEmpty(url)) {
            Logger.error("MiGameImgLoader", "Request url is null!!!");
            return null;
        }
        InputStream is = null;
        try {
            Logger.info("MiGameImgLoader", "ImgUrl:" + url);
            URL httpUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) httpUrl.openConnection();
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            is = connection.getInputStream();

            if (is != null) {
                Logger.info("MiGameImgLoader", (networkOnly ? "Load from network only" : "Load from network"));
                // Downsampling needs two decode passes over the same data, so the stream is first
                // read fully into a byte array.
                if (reqWidth != 0 && reqHeight != 0) {
                    byte[] data = StreamUtils.readBytes(is);
                    return decodeSampledBitmap(data, reqWidth, reqHeight);
                }
                Bitmap bm = BitmapFactory.decodeStream(is);
                // Records the full image size so the processor in run receives real dimensions.
                reqHeight = bm.getHeight();
                reqWidth = bm.getWidth();
                return bm;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    private Bitmap decodeSampledBitmap(byte[] data, int reqWidth, int reqHeight) {
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{data, reqWidth, reqHeight}, this, patchDescriptor,
                false, 2043, new Class[]{byte[].class, int.class, int.class}, Bitmap.class);
        if (result.handled) {
            return (Bitmap) result.result;
        }
        final Options options = new Options();
        options.inJustDecodeBounds = true;
        // read only the image bounds so the sample size can be computed
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int reqW = reqWidth;
        int reqH = reqHeight;
        // Falls back to the image's own bounds, which gives a sample size of 1.
        if (reqW == 0 || reqH == 0) {
            reqW = options.outWidth;
            reqH = options.outHeight;
        }
        options.inSampleSize = calculateInSampleSize(options, reqW, reqH);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Doubles the sample size while halving once more would keep both sides at or above the
     * request. For example, a 2000x1000 image with a 400x200 request: half is 1000x500; size 1 and
     * 2 pass, size 4 fails because 500/4 = 125 < 200, so 4 is returned and the decode is 500x250.
     */
    private int calculateInSampleSize(Options options, int width, int height) {
        final int oHeight = options.outHeight;
        final int oWidth = options.outWidth;
        int size = 1;

        if (oHeight > height || oWidth > width) {
            final int sampleHeight = oHeight / 2;
            final int sampleWidth = oWidth / 2;

            // Checking against half the size keeps the decoded image from falling below the
            // requested width or height.
            while ((sampleHeight / size) >= height && (sampleWidth / size) >= width) {
                size *= 2;
            }
        }
        return size;
    }

    private void sendResult(Bitmap bitmap) {
        if (PatchDispatcher.dispatch(new Object[]{bitmap}, this, patchDescriptor, false, 2044, new Class[]{Bitmap.class},
                void.class).handled) {
            return;
        }
        // Message 1 means success; obj carries the bitmap.
        Message msg = new Message();
        msg.what = 1;
        msg.arg1 = requestId;
        msg.obj = bitmap;
        handler.sendMessage(msg);
    }

    private String md5Key(String url) {
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{url}, this, patchDescriptor, false, 2042,
                new Class[]{String.class}, String.class);
        if (result.handled) {
            return (String) result.result;
        }
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // Produces a 32-character lowercase hex digest; a null or empty URL yields null.
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(url.getBytes());
            StringBuffer buffer = new StringBuffer();
            for (byte b : md.digest()) {
                String hexByte = Integer.toHexString(0xFF & b);
                // Pads single-digit bytes, so 0x0a becomes "0a" rather than "a", which keeps every
                // byte two characters wide.
                if (hexByte.length() == 1) {
                    buffer.append('0');
                }
                buffer.append(hexByte);
            }
            return buffer.toString();
        } catch (NoSuchAlgorithmException e) {

            // Without MD5, the decimal string hash code is used as the key instead.
            return String.valueOf(url.hashCode());
        }
    }

    private void sendFailure() {
        if (PatchDispatcher.dispatch(new Object[]{}, this, patchDescriptor, false, 2045,
                new Class[]{}, void.class).handled) {
            return;
        }
        Message msg = new Message();
        // Message 2 means failure; it carries only the request id.
        msg.what = 2;
        msg.arg1 = requestId;
        handler.sendMessage(msg);
    }

    void setNetworkOnly() {
        networkOnly = true;
    }

    void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        if (PatchDispatcher.dispatch(new Object[]{}, this, patchDescriptor, false, 2040,
                new Class[]{}, void.class).handled) {
            return;
        }
        // With no handler there is nowhere to report, so nothing is loaded.
        if (handler == null) {
            return;
        }
        long startTime = System.currentTimeMillis();
        // ImageCache Base64-encodes this hex key again to form its own key and file name.
        String cacheKey = md5Key(imageUrl);
        Bitmap bitmap = null;
        if (networkOnly) {
            bitmap = downloadBitmap(imageUrl);
        } else {
            // The status check covers both memory and the disk journal; get then reads them in the
            // same order.
            if (ImageCache.getInstance().getCacheStatus(cacheKey) == 1) {
                bitmap = ImageCache.getInstance().get(cacheKey);
            }
            if (bitmap != null && (reqWidth == 0 || reqHeight == 0)) {
                // As for a download, a cached image's own size is passed on when none was requested.
                reqHeight = bitmap.getHeight();
                reqWidth = bitmap.getWidth();
            }
            if (bitmap == null) {
                bitmap = downloadBitmap(imageUrl);
                // A failed download gives null, which put ignores, so nothing is cached for it.
                ImageCache.getInstance().put(cacheKey, bitmap, cacheToDisk);
            }
        }
        if (processor != null) {
            // The processor receives either the requested size or the image's actual size.
            // If it returns null, the load is reported as a failure.
            bitmap = processor.scaleBitmap(bitmap, reqWidth, reqHeight);
        }
        // A null result, whether from the loading steps or from the processor, is reported as a
        // failure.
        if (bitmap != null) {
            sendResult(bitmap);
            Logger.info("MiGameImgLoader", "Load time:" + (System.currentTimeMillis() - startTime));
        } else {
            sendFailure();
            Logger.error("MiGameImgLoader", "Load Failed");
        }
    }
}
