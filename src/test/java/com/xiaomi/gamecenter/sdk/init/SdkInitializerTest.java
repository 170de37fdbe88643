/*
 * Checks SdkInitializer.initialize. An empty app id is rejected with IllegalStateException. The
 * first valid call fills GameSdk and SdkCore with the app id and key, and a second call with other
 * values changes none of them. The activity tracking set up by init reports a newly built activity
 * as current. Before each test, static state is reset by reflection so values stored by earlier
 * tests cannot satisfy these checks.
 */
package com.xiaomi.gamecenter.sdk.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;

import com.xiaomi.gamecenter.sdk.GameSdk;
import com.xiaomi.gamecenter.sdk.anti.AntiAddictionHelper;
import com.xiaomi.gamecenter.sdk.anti.appstate.AppStateManager;
import com.xiaomi.gamecenter.sdk.hy.dj.SdkCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SdkInitializerTest {

    /** Start as a fresh process would: the singletons set up by an earlier test's start are dropped. */
    @Before
    public void freshProcess() throws Exception {
        // A null target sets a static field. AppStateManager's appContext belongs to its
        // singleton, so that instance is passed instead.
        clear(SdkInitializer.class, null, "instance");
        clear(GameSdk.class, null, "instance");
        clear(AntiAddictionHelper.class, null, "appContext");
        clear(AppStateManager.class, AppStateManager.getInstance(), "appContext");
    }

    /**
     * getDeclaredField finds only fields declared on the given class, not inherited ones, and
     * setAccessible lets it write private ones. A wrong name throws NoSuchFieldException and fails
     * setup.
     */
    private static void clear(Class<?> c, Object target, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, null);
    }

    @Test
    public void initializeSetsUpSdkStateAndActivityTrackingOnce() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            SdkInitializer.initialize(app, "", "key");
            fail("empty app id accepted");
        } catch (IllegalStateException expected) {
            assertEquals("context\u3001appid \u3001appkey must not be null", expected.getMessage());
        }

        SdkInitializer.initialize(app, "123456", "appkey-1");
        // The second call must be ignored: the asserts below still expect the first call's id and
        // key.
        SdkInitializer.initialize(app, "999", "appkey-2");

        assertSame(app, GameSdk.getContext());
        assertEquals("123456", GameSdk.getInstance().getAppInfo().getAppId());
        assertEquals("appkey-1", GameSdk.getInstance().getAppInfo().getAppKey());
        assertEquals("123456", SdkCore.getAppId());
        assertEquals("appkey-1", SdkCore.getAppKey());

        // the anti-addiction tracking registered by init sees the game's activity
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        assertSame(game, AntiAddictionHelper.getCurrentActivity());
    }
}
