/*
 * Builds the limit alert in code from the ReportRecord and AntiMsgInfo JSON carried by its intent:
 * a title, the content lines with the used time filled in, and one button. If the message fails to
 * parse, the default message is used. Each entry point first offers the call to PatchDispatcher
 * and does nothing more when it is handled.
 */
package com.xiaomi.gamecenter.sdk.anti;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.gamecenter.sdk.anti.appstate.AppStateManager;
import com.xiaomi.gamecenter.sdk.anti.appstate.TimeFormat;
import com.xiaomi.gamecenter.sdk.anti.heartbeat.ReportRecord;
import com.xiaomi.gamecenter.sdk.anti.model.AntiMsgInfo;
import com.xiaomi.gamecenter.sdk.anti.model.AntiMsgItem;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

/**
 * The limit alert, over the game (translucent, and not counted by ActivityTracker). Its button
 * ends the game; back does nothing.
 */
public class MiAntiAlertActivity extends Activity {
    public static Invoker patchInvoker;
    static final String EXTRA_RECORD = "_anti_record";
    static final String EXTRA_MSG = "_anti_msg";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (PatchDispatcher.dispatch(new Object[]{savedInstanceState}, this, patchInvoker, false, 502,
                new Class[]{Bundle.class}, void.class).handled) {
            return;
        }
        super.onCreate(savedInstanceState);
        // The intent must carry a record: its used time is read below without a null check.
        ReportRecord record = getIntent().getParcelableExtra(EXTRA_RECORD);
        AntiMsgInfo info = AntiMsgInfo.parse(getIntent().getStringExtra(EXTRA_MSG));
        // Parsed every time: it stands in for a message that fails to parse and supplies the
        // button when the message has none.
        AntiMsgInfo defaults = AntiMsgInfo.parse(AntiConfig.DEFAULT_ALERT_MSG);
        if (info == null) {
            info = defaults;
        }
        String used = TimeFormat.formatDuration(record.getUsedMillis());

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setBackgroundColor(Color.WHITE);
        box.setPadding(48, 48, 48, 48);
        TextView title = new TextView(this);
        title.setText(info.getTitle().getText());
        title.setTextSize(18);
        box.addView(title);
        // The content comes sorted by order from AntiMsgInfo.parse.
        for (AntiMsgItem item : info.getContent()) {
            TextView text = new TextView(this);
            // Every "%s" in a line becomes the formatted used time, so a line without one is shown
            // as written.
            text.setText(item.getText().replace("%s", used));
            box.addView(text);
        }
        Button button = new Button(this);
        button.setText((info.getButton() != null ? info.getButton() : defaults.getButton()).getText());
        button.setOnClickListener(new View.OnClickListener() {
            public static Invoker patchInvoker;

            @Override
            public void onClick(View v) {
                if (PatchDispatcher.dispatch(new Object[]{v}, this, patchInvoker, false, 504,
                        new Class[]{View.class}, void.class).handled) {
                    return;
                }
                // Stops AppStateManager before finish, so tracking ends together with the alert.
                AppStateManager.getInstance().stop();
                finish();
            }
        });
        box.addView(button);

        FrameLayout root = new FrameLayout(this);
        // Alpha 0x99 (153 of 255, about 60%) over black dims the game behind the centered box.
        root.setBackgroundColor(0x99000000);
        root.addView(box, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
    }

    /**
     * Back is ignored: the alert closes only through its button.
     */
    @Override
    public void onBackPressed() {
        // super is not called, so the only action back can have is one a patch supplies.
        PatchDispatcher.dispatch(new Object[0], this, patchInvoker, false, 503, new Class[0], void.class);
    }
}
