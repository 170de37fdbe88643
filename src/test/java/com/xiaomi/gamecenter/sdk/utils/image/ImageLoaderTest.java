/*
 * Robolectric tests, with native graphics so bitmaps hold real pixels, that load images from a
 * local StubServer through ImageLoader into ImageViews. A request is built with loadImage or
 * loadForEntry and may be given a listener, placeholder or BitmapProcessor. It is then bound with
 * into() and started with dispatch(). Results arrive on the main looper, so await() idles the
 * looper while polling. hits() counts the server's requests, which shows whether a repeated load
 * was served from cache instead of fetched again.
 */
package com.xiaomi.gamecenter.sdk.utils.image;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.xiaomi.gamecenter.sdk.entry.EntryInfo;
import com.xiaomi.gamecenter.sdk.ui.notice.view.listener.ImageLoadListener;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the loader and its cache are started once, by the first test
public class ImageLoaderTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own activity and empty results
     * list, plus the handle StubServer.start() returns.
     */
    private final StubServer server = StubServer.start();
    private final Activity ctx = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> results = new ArrayList<>();
    /**
     * Records each outcome as "<ok> <key>", with the requested url as key; tests compare the whole
     * list as a string.
     */
    private final ImageLoadListener listener = (ok, key) -> results.add(ok + " " + key);

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 250 rounds of 20 ms, about 5 s, idling the main looper each round so posted
        // deliveries land; the final assertion fails the test on timeout.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private Bitmap bitmapOf(ImageView v) {
        // The cast assumes the loader set a BitmapDrawable.
        return v.getDrawable() == null ? null : ((BitmapDrawable) v.getDrawable()).getBitmap();
    }

    private long hits(String query) {
        // Counts only /img requests with exactly this raw query, so other images do not add to it.
        return server.requests().stream().filter(r -> "/img".equals(r.path) && query.equals(r.rawQuery)).count();
    }

    /** Job: a loopback PNG lands in the view, in memory and on disk; the second load is served from the cache. */
    @Test
    public void a_loadsIntoViewAndCachesBothLevels() throws Exception {
        // The test expects the server to return a w by h image filled with colour c: here a 30x12
        // opaque red PNG, checked below.
        String q = "w=30&h=12&c=ff0000";
        String url = server.baseUrl() + "/img?" + q;
        ImageView first = new ImageView(ctx);
        ImageRequest request = ImageLoader.getInstance().loadImage(ctx, url).setListener(listener);
        shadowOf(Looper.getMainLooper()).idle(); // the cache becomes ready before the request is bound
        request.into(first).dispatch();
        await(() -> bitmapOf(first) != null);
        Bitmap bm = bitmapOf(first);
        assertEquals(30, bm.getWidth());
        assertEquals(12, bm.getHeight());
        assertEquals(0xffff0000, bm.getPixel(3, 3));
        assertEquals("[true " + url + "]", results.toString());
        // The disk cache sits in files/Image_Cache; leaving out the journal file, exactly one
        // entry remains for one image.
        File[] files = new File(ctx.getFilesDir(), "Image_Cache").listFiles((d, n) -> !n.equals("journal"));
        assertEquals(1, files.length);
        assertEquals(1, hits(q));

        ImageView second = new ImageView(ctx);
        // A second view and a different entry point with the same url; the hit count staying at 1
        // shows there was no second download.
        ImageLoader.getInstance().loadForEntry(ctx, new EntryInfo(url)).into(second).dispatch();
        await(() -> bitmapOf(second) != null);
        assertEquals(30, bitmapOf(second).getWidth());
        assertEquals(1, hits(q));
    }

    @Test
    public void b_failureGivesPlaceholderAndProcessorScalesDown() throws Exception {
        // 400 from the server -> placeholder background, listener told false
        String bad = server.baseUrl() + "/img?w=0&h=5";
        ImageView failed = new ImageView(ctx);
        // On failure the placeholder becomes the view's background and no drawable is set, which
        // is what the wait and the asserts check.
        ImageLoader.getInstance().loadImage(ctx, bad).setPlaceholderResId(android.R.drawable.ic_delete)
                .setListener(listener).into(failed).dispatch();
        await(() -> failed.getBackground() != null);
        assertNull(failed.getDrawable());
        assertEquals("[false " + bad + "]", results.toString());

        // an empty url is a failure too
        results.clear();
        ImageView empty = new ImageView(ctx);
        ImageLoader.getInstance().loadImage(ctx, "").setListener(listener).into(empty).dispatch();
        await(() -> !results.isEmpty());
        // The key reported for an empty url is the empty string, hence the trailing space.
        assertEquals("[false ]", results.toString());

        // processor: a 40x20 image for a 15x30 view is scaled to 15 wide and never up (stays 20 high)
        String green = server.baseUrl() + "/img?w=40&h=20&c=00ff00";
        BitmapProcessor copy = new BitmapProcessor() {
            @Override
            public void drawTo(Canvas canvas, Bitmap bitmap) {
                // Draws the source unscaled at the origin, so only the size of the target decides
                // which part of the image is kept.
                canvas.drawBitmap(bitmap, 0, 0, null);
            }
        };
        ImageView sized = new ImageView(ctx);
        // Layout gives the view 15x30 without attaching it: width 15 caps the 40 px image and
        // height 30 leaves 20 alone, so the target is 15x20 and pixel (7,10) falls inside the
        // green source.
        sized.layout(0, 0, 15, 30);
        ImageLoader.getInstance().loadImage(ctx, green).setProcessor(copy).into(sized).dispatch();
        await(() -> bitmapOf(sized) != null);
        assertEquals(15, bitmapOf(sized).getWidth());
        assertEquals(20, bitmapOf(sized).getHeight());
        assertEquals(0xff00ff00, bitmapOf(sized).getPixel(7, 10));

        // the same image again, now from the cache, into an unsized view: the processor gets its own size
        ImageView unsized = new ImageView(ctx);
        ImageLoader.getInstance().loadImage(ctx, green).setProcessor(copy).into(unsized).dispatch();
        await(() -> bitmapOf(unsized) != null);
        // Width 40 shows that no cap applies when the view has zero size.
        assertEquals(40, bitmapOf(unsized).getWidth());
        // Both green loads together made one request, so the second came from the cache.
        assertEquals(1, hits("w=40&h=20&c=00ff00"));
    }
}
