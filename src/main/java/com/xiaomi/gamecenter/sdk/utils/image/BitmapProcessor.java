/*
 * Scales a bitmap down to a requested size and lets a subclass paint it onto a new ARGB_8888
 * bitmap of that size. scaleBitmap caps the size, builds a scale matrix, and stores the size and a
 * shader of the source using that matrix in fields. It then calls drawTo with a canvas on the new
 * bitmap and a scaled copy of the source, so drawTo can paint from the copy or through the shader.
 * The fields keep the values of the latest call.
 */
package com.xiaomi.gamecenter.sdk.utils.image;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Shader;

import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

/**
 * 图片处理器
 */

public abstract class BitmapProcessor {

    public static Invoker invoker;
    protected int width = 0;
    protected int height = 0;
    protected BitmapShader shader = null;

    Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{bitmap, width, height}, this, invoker, false, 2048, new Class[]{Bitmap.class, Integer.TYPE, Integer.TYPE}, Bitmap.class);
        if (dispatchResult.handled) {
            return (Bitmap) dispatchResult.result;
        }
        if (bitmap == null) {
            return null;
        }

        // Each side is capped at the source size, so the image is never enlarged: a 200x100 source
        // asked for 50x300 gives 50x100, with sx 0.25 and sy 1.0.
        this.width = (width > bitmap.getWidth()) ? bitmap.getWidth() : width;
        this.height = (height > bitmap.getHeight()) ? bitmap.getHeight() : height;

        float sx = this.width * 1.0f / bitmap.getWidth();
        float sy = this.height * 1.0f / bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.setScale(sx, sy);

        // The shader wraps the unscaled source and carries the matrix, so painting with it gives
        // the same scaled image as the copy made below.
        this.shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        this.shader.setLocalMatrix(matrix);

        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        Bitmap result = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(result);
        drawTo(canvas, bitmap);
        return result;
    }

    /**
     * Receives a canvas on the empty result bitmap and the scaled copy; width, height and shader
     * already describe this call.
     */
    public abstract void drawTo(Canvas canvas, Bitmap bitmap);
}
