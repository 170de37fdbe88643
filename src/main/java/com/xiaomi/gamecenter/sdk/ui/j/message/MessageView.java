package com.xiaomi.gamecenter.sdk.ui.j.message;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;
import com.xiaomi.gamecenter.sdk.ui.popup.message.MessageModel.MessageInfo;

/**
 * The popup bar: the message content across the top of the game, with a close control at its end.
 * A tap on the bar tells the listener onClick, a tap on the close control onClose.
 */
public class MessageView extends FrameLayout {

    public static Invoker patchRedirect;

    private final TextView contentView;
    private final TextView closeView;
    private MessageListener listener;
    private MessageInfo info;

    public MessageView(Context context) {
        super(context);
        // Added to the content frame without params: set our own so the bar does not cover the game.
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // Black at alpha 0xCC, about 80% opaque.
        setBackgroundColor(0xCC000000);
        contentView = new TextView(context);
        contentView.setTextColor(Color.WHITE);
        // The wider end padding leaves room for the close control laid over the end of the bar.
        contentView.setPadding(24, 24, 96, 24);
        addView(contentView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        closeView = new TextView(context);
        closeView.setText("×");
        closeView.setTextColor(Color.WHITE);
        closeView.setContentDescription("close");
        closeView.setPadding(24, 24, 24, 24);
        addView(closeView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.CENTER_VERTICAL));
        // The close control has its own listener and consumes its taps, so those never reach this
        // one.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyListener(false);
            }
        });
        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyListener(true);
            }
        });
    }

    public void setMiMsgListener(MessageListener listener) {
        this.listener = listener;
    }

    public void setMessageInfo(MessageInfo info) {
        // A null message clears the text and stops both callbacks.
        this.info = info;
        contentView.setText(info == null ? "" : info.getContent());
    }

    private void notifyListener(boolean close) {
        if (PatchDispatcher.dispatch(new Object[]{close}, this, patchRedirect, false, 3307,
                new Class[]{Boolean.TYPE}, Void.TYPE).handled) {
            return;
        }
        // Taps before both a listener and a message are set are dropped.
        if (listener == null || info == null) {
            return;
        }
        if (close) {
            listener.onClose(info);
        } else {
            listener.onClick(info);
        }
    }
}
