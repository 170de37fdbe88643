package com.xiaomi.gamecenter.sdk.ui.login;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.xiaomi.gamecenter.sdk.statistics.StatEvent;
import com.xiaomi.gamecenter.sdk.statistics.StatReporter;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;
import com.xiaomi.gamecenter.sdk.support.PatchProxy;
import com.xiaomi.gamecenter.sdk.ui.BaseActivity;

public class ExitConfirmView extends BaseActivity implements View.OnClickListener {

    public static PatchDispatcher patchRedirect;

    private Button confirmButton;
    private Handler handler;

    @Override
    public void onDestroy() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
    }

    @Override
    public void onClick(View view) {
        if (PatchProxy.proxy(new Object[]{view}, this, patchRedirect, false, 1330, new Class[]{View.class}, Void.TYPE).isSupported) {
            return;
        }
        int id = view.getId();
        // Clicks that arrive before the confirm button exists are ignored, because its id is
        // needed for the comparison.
        if (confirmButton == null) {
            return;
        }
        if (id == confirmButton.getId()) {
            // Cancelling message 20000 first keeps that pending message from firing after the user
            // has confirmed.
            handler.removeMessages(20000);
            StatEvent.Builder builder = new StatEvent.Builder();
            builder.setEventId(2019);
            StatReporter.report(builder.build());
            postResultCode(30002);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        return false;
    }

    private void postResultCode(int resultCode) {
        if (PatchProxy.proxy(new Object[]{Integer.valueOf(resultCode)}, this, patchRedirect, false, 1329, new Class[]{Integer.TYPE}, Void.TYPE).isSupported) {
            return;
        }
        Handler handler2 = handler;
        // Assumes handler is set before any click; with a null handler this throws instead of
        // posting the result code.
        handler2.sendMessage(handler2.obtainMessage(10000, Integer.valueOf(resultCode)));
    }

}
