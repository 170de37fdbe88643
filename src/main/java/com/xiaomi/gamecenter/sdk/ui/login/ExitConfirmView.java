/*
 * Shows one centered confirm button. A click reports a statistics event with code 2019 and sends
 * result code 30002 through a main-looper handler, which passes it to postResult as ACTION_OK. The
 * lifecycle callbacks do nothing, and onKeyDown returns false so keys are left unconsumed.
 */
package com.xiaomi.gamecenter.sdk.ui.login;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.xiaomi.gamecenter.sdk.statistics.StatEvent;
import com.xiaomi.gamecenter.sdk.statistics.StatReporter;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.ui.ActionTransfor;
import com.xiaomi.gamecenter.sdk.ui.BaseActivity;

public class ExitConfirmView extends BaseActivity implements View.OnClickListener {

    public static Invoker patchRedirect;

    private Button confirmButton;
    private Handler handler;

    public ExitConfirmView(Context context) {
        super(context);
        confirmButton = new Button(context);
        // A generated id gives the button a unique id that onClick can match.
        confirmButton.setId(View.generateViewId());
        confirmButton.setText("确认退出");
        confirmButton.setOnClickListener(this);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(confirmButton, params);
        // Message 10000 carries the result code to the host.
        handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            public static Invoker patchRedirect;

            @Override
            public boolean handleMessage(Message msg) {
                // A handled dispatch still reports the message as consumed.
                if (PatchDispatcher.dispatch(new Object[]{msg}, this, patchRedirect, false, 3315, new Class[]{Message.class}, Boolean.TYPE).handled) {
                    return true;
                }
                if (msg.what == 10000) {
                    // msg.obj must be an Integer; postResultCode is the sender and boxes the code
                    // for this cast.
                    postResult(ActionTransfor.ActionResult.ACTION_OK, (Integer) msg.obj);
                }
                // Returns true for every message, including those this callback ignores.
                return true;
            }
        });
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
    }

    @Override
    public void onClick(View view) {
        if (PatchDispatcher.dispatch(new Object[]{view}, this, patchRedirect, false, 1330, new Class[]{View.class}, Void.TYPE).handled) {
            return;
        }
        int id = view.getId();
        if (confirmButton == null) {
            return;
        }
        // Only the confirm button's id leads anywhere; clicks from other views are ignored.
        if (id == confirmButton.getId()) {
            handler.removeMessages(20000);
            StatEvent.Builder builder = new StatEvent.Builder();
            builder.setCode(2019);
            StatReporter.report(builder.build());
            postResultCode(30002);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        return false;
    }

    private void postResultCode(int resultCode) {
        if (PatchDispatcher.dispatch(new Object[]{resultCode}, this, patchRedirect, false, 1329, new Class[]{Integer.TYPE}, Void.TYPE).handled) {
            return;
        }
        // Sending through the handler means postResult runs later on the main thread, after the
        // click has returned, rather than inside the click.
        handler.sendMessage(handler.obtainMessage(10000, Integer.valueOf(resultCode)));
    }

}
