package com.xiaomi.gamecenter.sdk.ui.notice.dialog;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The dialog that hosts a notice or pay-failed view; the view is given through setView.
 */
public class NoticeAlertDialog extends AlertDialog {
    /**
     * Uses the context's default dialog theme; no title or buttons are set here.
     */
    public NoticeAlertDialog(Context context) {
        super(context);
    }
}
