package com.xiaomi.gamecenter.sdk.hy.dj;

import android.app.Activity;
import android.os.Bundle;

import com.xiaomi.gamecenter.sdk.hy.dj.fragment.OrderQueryFragment;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

/**
 * Hosts OrderQueryFragment; the intent carries "_bundle" with "_appinfo" and "_purchase".
 */
public class OrderQueryActivity extends Activity {
    public static Invoker instantChange;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (PatchDispatcher.dispatch(new Object[]{savedInstanceState}, this, instantChange, false, 720, new Class[]{Bundle.class}, Void.TYPE).handled) {
            return;
        }
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            // Placed in android.R.id.content, so the activity needs no layout of its own.
            getFragmentManager().beginTransaction().add(android.R.id.content, new OrderQueryFragment()).commit();
        }
    }
}
