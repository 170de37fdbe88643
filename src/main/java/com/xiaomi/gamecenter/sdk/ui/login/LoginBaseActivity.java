/*
 * Base for login screens that releases what the screen holds when it is destroyed: the loading
 * dialog, a bound service connection, and any pending handler work. The other lifecycle callbacks
 * do nothing, and onKeyDown returns false.
 */
package com.xiaomi.gamecenter.sdk.ui.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.KeyEvent;

import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.ui.BaseActivity;

public class LoginBaseActivity extends BaseActivity {

    public static Invoker patchRedirect;

    private ProgressDialog loadingDialog;
    private Handler handler;
    private ServiceConnection serviceConnection;

    public LoginBaseActivity(Context context) {
        super(context);
    }

    /**
     * Each release is guarded by a null check, so a screen that never showed a dialog, bound a
     * service or built a handler is destroyed without error.
     */
    @Override
    public void onDestroy() {
        if (PatchDispatcher.dispatch(new Object[0], this, patchRedirect, false, 1274, new Class[0], Void.TYPE).handled) {
            return;
        }
        dismissLoadingDialog();
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
        if (handler != null) {
            // Passing null removes every pending callback and message. Nulling the field makes a
            // repeated onDestroy skip this step.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
    }

    private void dismissLoadingDialog() {
        if (PatchDispatcher.dispatch(new Object[0], this, patchRedirect, false, 1276, new Class[0], Void.TYPE).handled) {
            return;
        }
        try {
            // The field is cleared only after a dismissal, so a dialog that exists but is not
            // showing stays referenced. Exceptions are printed and swallowed.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
