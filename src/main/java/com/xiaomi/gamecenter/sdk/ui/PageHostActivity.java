/*
 * Turns an intent into a running page. onCreate loads the class named by the page extra, builds it
 * with this activity as its Context and makes it the content view. Later pause, destroy,
 * activity-result and key-down calls are passed on to the page. Each is guarded by a null check,
 * because page stays null when building fails.
 */
package com.xiaomi.gamecenter.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.xiaomi.gamecenter.sdk.log.Logger;
import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

/**
 * Hosts one page (a BaseActivity view). The page class is named by the intent extra
 * {@link #EXTRA_PAGE} and built through its (Context) constructor; the page ends the host through
 * postResult.
 */
public class PageHostActivity extends Activity {

    public static Invoker patchRedirect;

    /**
     * Holds the fully qualified name of a BaseActivity subclass that has a public (Context)
     * constructor.
     */
    public static final String EXTRA_PAGE = "page";

    private BaseActivity page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PatchDispatcher.dispatch(new Object[]{savedInstanceState}, this, patchRedirect, false, 3303,
                new Class[]{Bundle.class}, Void.TYPE).handled) {
            return;
        }
        String name = getIntent().getStringExtra(EXTRA_PAGE);
        try {
            // Any failure here ends the host without content. A missing extra gives a
            // NullPointerException, an unknown class gives ClassNotFoundException, a missing
            // constructor gives NoSuchMethodException and a non-page class gives
            // ClassCastException; all are caught below.
            page = (BaseActivity) Class.forName(name).getConstructor(android.content.Context.class).newInstance(this);
        } catch (Exception e) {
            Logger.e("MiGameSDK", "PageHostActivity no page: " + name + " " + e);
            finish();
            return;
        }
        setContentView(page);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (page != null) {
            page.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (page != null) {
            page.onDestroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (page != null) {
            page.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{keyCode, event}, this,
                patchRedirect, false, 3304, new Class[]{Integer.TYPE, KeyEvent.class}, Boolean.TYPE);
        if (result.handled) {
            return ((Boolean) result.result).booleanValue();
        }
        // The page gets the key first; when it returns false, the activity's default key handling
        // runs.
        return (page != null && page.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
    }
}
