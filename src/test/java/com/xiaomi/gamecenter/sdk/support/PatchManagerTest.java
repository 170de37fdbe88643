/*
 * Drives a whole hot-patch update through PatchManager against the stub hotfix endpoint and checks
 * both the tracked events and the listener callbacks. run starts the stub, chooses the endpoint's
 * answer, clears the tracked list and calls init, then polls every 50 ms for up to 20 seconds
 * until the last event is 102 or 121, rebuilding the "num/patch_id" list on each pass. Each
 * scenario asserts the exact sequence of events, so adding or reordering a tracking point changes
 * these lists. The endpoint answer and the dispatch switch are static, so reset puts both back
 * after each test.
 */
package com.xiaomi.gamecenter.sdk.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.xiaomi.onetrack.OneTrack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.HotfixEndpoint;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PatchManagerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Key under which the cached patch info for this package is kept in prefs; the last scenario
     * seeds it and checks that it is removed.
     */
    private final String cacheKey = "patch_info_cache_" + ctx.getPackageName();

    /** The game's side of the hot patch: its package, version code 42, the staging (http) server. */
    static class Config implements PatchConfig {
        public String getBaseUrl() { return RuntimeEnvironment.getApplication().getPackageName(); }
        public String getVersion() { return "1.0.42"; }
        public boolean isEnabled() { return true; }
        public String getKey() { return "42"; }
        public HashMap<String, String> getParams() { return null; }
    }

    /** Records every callback; the run ends with onWarning (the final result). */
    static class Listener implements PatchListener {
        /**
         * Thread-safe lists because the callbacks run on the update thread while the test thread
         * reads them.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        final List<String> log = new CopyOnWriteArrayList<>();
        public void logEvent(String tag, String message) { log.add(message); }
        public void onPause() { calls.add("onPause"); }
        public void onResume() { calls.add("onResume"); }
        public void onStart() { calls.add("onStart"); }
        public void onProgress(boolean ok, String m) { calls.add("onProgress " + ok + " " + m); }
        public void onResult(boolean ok, String m) { calls.add("onResult " + ok + " " + m); }
        public void onError(boolean ok, String m) { calls.add("onError " + ok + " " + m); }
        public void onWarning(boolean ok, String m) { calls.add("onWarning " + ok + " " + m); }
        public void onDebug(boolean ok, String m) { calls.add("onDebug " + ok + " " + m); }
        public void onFinish() { calls.add("onFinish"); }
        public void onSkip(boolean ok, String m) { calls.add("onSkip " + ok + " " + m); }
        public void onCancel() { calls.add("onCancel"); }
        public void onRetry() { calls.add("onRetry"); }
    }

    /** Runs one update against the stub; returns the tracked events "num/patch_id" up to the final 102/121. */
    private List<String> run(HotfixEndpoint.Answer answer, Listener listener) throws Exception {
        StubServer.start();
        HotfixEndpoint.answer(answer);
        // Clearing the list means only this run's events are counted, even though every run shares
        // it.
        OneTrack.TRACKED.clear();
        new PatchManager().init(ctx, new Config(), listener);
        List<String> events = new ArrayList<>();
        // The list is rebuilt from scratch on each pass, so a partially recorded run is never
        // mistaken for a finished one.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            events.clear();
            for (Map<String, Object> e : OneTrack.TRACKED) {
                // Every tracked event must be EVENT_PATCH; only num and patch_id tell them apart.
                assertEquals("EVENT_PATCH", e.get("event"));
                events.add(e.get("num") + "/" + e.get("patch_id"));
            }
            String last = events.isEmpty() ? "" : events.get(events.size() - 1);
            // 102 and 121 both count as final events; whichever arrives last ends the wait.
            if (last.startsWith("102/") || last.startsWith("121/")) return events;
        }
        throw new AssertionError("no final event; seen " + events + " calls " + listener.calls);
    }

    @After
    public void reset() {
        HotfixEndpoint.answer(HotfixEndpoint.Answer.PATCH);
        PatchDispatcher.setDisabled(false);
    }

    @Test
    public void updateDownloadsCheckedPatchAndStopsAtLoadDex() throws Exception {
        Listener l = new Listener();
        List<String> events = run(HotfixEndpoint.Answer.PATCH, l);

        // Events carry patch_id 0 until the patch info arrives (110), and 42 from then on; the run
        // downloads and checks the patch, reaches 118, fails to load the dex and ends with 108 and
        // 121.
        assertEquals(List.of("101/0", "106/0", "109/0", "110/42", "112/42", "113/42", "115/42", "118/42", "108/42", "121/42"), events);
        assertEquals(List.of("onPause", "onResume", "onRetry", "onDebug true 200", "onFinish", "onSkip true ",
                "onCancel", "onResult false load dex failed", "onError false load dex failed",
                "onWarning false load dex failed"), l.calls);
        Map<String, Object> e = OneTrack.TRACKED.get(0);
        assertEquals("42", e.get("versionCode"));
        assertEquals(ctx.getPackageName(), e.get("appId"));
        File dir = new File(ctx.getCacheDir(), "MiPatchManager/download");
        // Exactly one downloaded file remains in the download directory.
        assertEquals(1, dir.list().length);
        assertEquals("", PrefsHelper.getString(ctx, cacheKey)); // no cache without a loaded patch
    }

    @Test
    public void checkedMistakesEndTheUpdateWithoutPatching() throws Exception {
        Listener l = new Listener();
        // A wrong checksum ends with 117 where a good patch reaches 118.
        assertEquals(List.of("101/0", "106/0", "109/0", "110/42", "112/42", "113/42", "115/42", "117/42", "108/42", "121/42"),
                run(HotfixEndpoint.Answer.WRONG_MD5, l));
        assertTrue(l.calls.contains("onResult false md5 not match"));

        l = new Listener();
        // A patch for another version stops right after 113, before any download.
        assertEquals(List.of("101/0", "106/0", "109/0", "110/42", "112/42", "113/42", "108/42", "121/42"),
                run(HotfixEndpoint.Answer.OTHER_VERSION, l));
        assertEquals("onWarning false patch version not matched", l.calls.get(l.calls.size() - 1));

        l = new Listener();
        // A failed request gives 111 instead of 110, and patch_id stays 0 because no patch info
        // was received.
        assertEquals(List.of("101/0", "106/0", "109/0", "111/0", "108/0", "121/0"), run(HotfixEndpoint.Answer.ERROR, l));
        assertTrue(l.calls.contains("onDebug false 500"));
        assertTrue(l.calls.contains("onWarning false request patch info failed"));

        l = new Listener();
        // An answer that cannot be parsed produces neither 110 nor 111.
        assertEquals(List.of("101/0", "106/0", "109/0", "108/0", "121/0"), run(HotfixEndpoint.Answer.PATH_IN_MD5, l));
        assertTrue(l.calls.contains("onWarning false patch parse error"));

        // a cached patch for this version is tried first; an answer without a patch then turns
        // dispatch off and drops the cache
        PrefsHelper.putString(ctx, cacheKey, "{\"fixPackageUrl\":\"http://127.0.0.1:1/x\",\"md5\":\"0123456789abcdef0123456789abcdef\","
                + "\"patchClassFullName\":\"p.PatchesInfoImpl\",\"targetVersion\":\"42\"}");
        l = new Listener();
        // The cached entry targets version 42, so it is tried first (103, 115, 118); its dex fails
        // to load (105), and only then is the server asked, which answers with no patch.
        assertEquals(List.of("101/0", "103/0", "115/0", "118/0", "105/0", "106/0", "109/0", "108/0", "121/0"),
                run(HotfixEndpoint.Answer.NO_PATCH, l));
        assertTrue(l.calls.contains("onProgress false load dex failed"));
        assertTrue(l.calls.contains("onWarning false patch info is not validate"));
        assertEquals("", PrefsHelper.getString(ctx, cacheKey));
        // After the update without a patch, dispatch is off, so even an invoker that takes every
        // call is not used.
        assertFalse(PatchDispatcher.dispatch(new Object[0], null, new PatchDispatcherTest.Patch(), true, 1,
                new Class[0], void.class).handled);
    }
}
