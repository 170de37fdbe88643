/*
 * Runs the real-name verification page and turns its single outcome into listener calls. onCreate
 * finds or adds the fragment and sets its callback. The callback's onFinish and onCancel, and also
 * a missing argument bundle, all go to deliver, which notifies the listeners and finishes. Key and
 * Back events go to the fragment first. Every overridden entry point except onNewIntent first
 * offers the call to PatchDispatcher and stops if it is handled.
 */
package com.xiaomi.gamecenter.sdk.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.xiaomi.gamecenter.sdk.VerifyListener;
import com.xiaomi.gamecenter.sdk.payment.RealNameVerifier;
import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;
import com.xiaomi.gamecenter.sdk.verify.ResultCallback;
import com.xiaomi.gamecenter.sdk.verify.VerifyWebFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts VerifyWebFragment (tag "VerifyWebView") and hands its outcome to every pending
 * VerifyListener of RealNameVerifier: onFinish means onSuccess, onCancel means onFailure.
 */
public class MiVerifyActivity extends Activity {
    public static Invoker redirector;
    /**
     * Set in onCreate unless the bundle is missing. It is null before that, which the key and Back
     * handlers check.
     */
    private VerifyWebFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (PatchDispatcher.dispatch(new Object[]{savedInstanceState}, this, redirector, false, 692, new Class[]{Bundle.class}, void.class).handled) {
            return;
        }
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager has already restored the fragment under this
        // tag, so it is reused instead of being added a second time.
        Fragment found = getFragmentManager().findFragmentByTag("VerifyWebView");
        if (found instanceof VerifyWebFragment) {
            fragment = (VerifyWebFragment) found;
        } else {
            Bundle b = getIntent().getBundleExtra("_bundle_info");
            // Without the arguments there is nothing to load, so the listeners hear onFailure and
            // the activity finishes at once.
            if (b == null) {
                deliver(false);
                return;
            }
            fragment = new VerifyWebFragment();
            fragment.setArguments(b);
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment, "VerifyWebView").commit();
        }
        // The callback is not saved with the fragment, so it is set again after a recreation.
        fragment.setCallback(new ResultCallback() {
            @Override
            public void onFinish() {
                deliver(true);
            }

            @Override
            public void onCancel() {
                deliver(false);
            }
        });
    }

    private void deliver(boolean success) {
        if (PatchDispatcher.dispatch(new Object[]{success}, this, redirector, false, 693, new Class[]{boolean.class}, void.class).handled) {
            return;
        }
        // The copy is taken before clearCallbacks, so the loop still reaches every listener
        // pending at this moment. A listener registered from inside a callback is not in the copy
        // and waits for a later round. Null entries are skipped.
        List<VerifyListener> listeners = new ArrayList<>(RealNameVerifier.getCallbacks());
        RealNameVerifier.clearCallbacks();
        for (VerifyListener listener : listeners) {
            if (listener == null) {
                continue;
            }
            if (success) {
                listener.onSuccess();
            } else {
                listener.onFailure();
            }
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        DispatchResult r = PatchDispatcher.dispatch(new Object[]{keyCode, event}, this, redirector, false, 694, new Class[]{int.class, KeyEvent.class}, boolean.class);
        if (r.handled) {
            return (Boolean) r.result;
        }
        // The fragment sees the key first, with a null view; the activity's default handling runs
        // only when the fragment does not consume it.
        if (fragment != null && fragment.isAdded() && fragment.onKey(null, keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        DispatchResult r = PatchDispatcher.dispatch(new Object[]{keyCode, event}, this, redirector, false, 695, new Class[]{int.class, KeyEvent.class}, boolean.class);
        if (r.handled) {
            return (Boolean) r.result;
        }
        if (fragment != null && fragment.isAdded() && fragment.onKey(null, keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Back never finishes silently: the fragment decides, as for a Back key release.
     */
    @Override
    public void onBackPressed() {
        if (PatchDispatcher.dispatch(new Object[0], this, redirector, false, 696, new Class[0], void.class).handled) {
            return;
        }
        if (fragment != null && fragment.isAdded()) {
            // super.onBackPressed is not called, so Back does nothing when no fragment is added;
            // otherwise closing is left to the fragment.
            fragment.onKey(null, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent on the newest intent. onCreate has already read its bundle, so a later
        // intent does not reload the page.
        setIntent(intent);
    }
}
