package com.xiaomi.gamecenter.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.RelativeLayout;

import com.xiaomi.gamecenter.sdk.GameSdk;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

/**
 * A page shown inside a host Activity (see PageHostActivity). It is a View, not an Activity: the
 * host forwards its lifecycle calls to the hooks below.
 */
public abstract class BaseActivity extends RelativeLayout {

    /**
     * Whenever a dispatch through this is handled, the method returns before its own body runs.
     */
    public static Invoker patchRedirect;

    /** The host Activity. */
    protected Context context;

    public BaseActivity(Context context) {
        super(context);
        this.context = context;
    }

    public void onDestroy() {
    }

    public void onPause() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Hands the outcome to the host: ACTION_FAIL ends it as cancelled, anything else as OK, with the
     * code in the "code" extra. Then the host finishes.
     */
    protected void postResult(ActionTransfor.ActionResult result, int code) {
        if (PatchDispatcher.dispatch(new Object[]{result, code}, this, patchRedirect, false, 3300,
                new Class[]{ActionTransfor.ActionResult.class, Integer.TYPE}, Void.TYPE).handled) {
            return;
        }
        // Only an Activity context gets a result. With any other context nothing is set and
        // nothing finishes.
        if (context instanceof Activity) {
            Activity host = (Activity) context;
            // ACTION_OK with code 0, for example, gives RESULT_OK and the extra code=0.
            host.setResult(result == ActionTransfor.ActionResult.ACTION_FAIL ? Activity.RESULT_CANCELED
                    : Activity.RESULT_OK, new Intent().putExtra("code", code));
            host.finish();
        }
    }

    /** Ends the login in progress in memory: the session's current LoginInfo is dropped. */
    protected void clearLoginState(Context c) {
        if (PatchDispatcher.dispatch(new Object[]{c}, this, patchRedirect, false, 3301,
                new Class[]{Context.class}, Void.TYPE).handled) {
            return;
        }
        GameSdk sdk = GameSdk.getInstance();
        // With no SDK instance there is nothing to clear.
        if (sdk != null) {
            sdk.getAppInfo().setLoginInfo(null);
        }
    }
}
