/*
 * Base for notice views shown in a dialog: it routes the Back key of whichever dialog is set into
 * a shared close path. Both setters store their dialog and install a key listener. On a single
 * Back release, that listener reports the close through reportListener, then calls closeListener
 * and onNoticeClosed. Subclasses supply the notice data and auto-close flag read at that moment.
 * Each setter and key handler first offers the call to PatchDispatcher and skips its own body when
 * the dispatch comes back handled.
 */
package com.xiaomi.gamecenter.sdk.ui.notice.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.xiaomi.gamecenter.sdk.protocol.result.NoticeInfo;
import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;
import com.xiaomi.gamecenter.sdk.ui.notice.dialog.NoticeAlertDialog;
import com.xiaomi.gamecenter.sdk.ui.notice.listener.NoticeCloseListener;
import com.xiaomi.gamecenter.sdk.ui.notice.listener.NoticeReportListener;

public abstract class BaseNoticeView extends RelativeLayout {
    public BaseNoticeView(Context context) {
        super(context);
    }

    // Hot-fix hook: a loaded patch may take over the methods of this class.
    public static Invoker patchInvoker;

    protected AlertDialog dialog;
    protected NoticeAlertDialog noticeDialog;

    public NoticeCloseListener closeListener;
    public NoticeReportListener reportListener;

    /**
     * Read afresh on each Back press and passed to both listeners, so a subclass may change it
     * while the dialog is showing.
     */
    public abstract boolean isAutoClose();

    public abstract NoticeInfo getNoticeConfig();

    /**
     * Empty hook for subclasses; it runs only after closeListener.onClose, so with no close
     * listener set it is never called.
     */
    public void onNoticeClosed() {}

    public void setDialog(AlertDialog dialog) {
        // When the dispatch is handled, the field keeps its old value and no key listener is
        // installed.
        if (PatchDispatcher.dispatch(new Object[]{dialog}, this, patchInvoker, false, 1605,
                new Class[]{AlertDialog.class}, void.class).handled) {
            return;
        }
        this.dialog = dialog;
        if (dialog != null) {
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public static Invoker patchInvoker;

                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    DispatchResult dispatchResult = PatchDispatcher.dispatch(
                            new Object[]{dialogInterface, keyCode, event}, this, patchInvoker, false, 1607,
                            new Class[]{DialogInterface.class, int.class, KeyEvent.class}, boolean.class);
                    // A handled dispatch supplies the consumed flag, cast to Boolean and returned
                    // instead of running the Back logic below.
                    if (dispatchResult.handled) {
                        return (Boolean) dispatchResult.result;
                    }
                    // Only the key-up of a non-repeated Back press counts, so a down/up pair
                    // closes the notice once, on the up, and a held Back key never repeats the
                    // close.
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            && event.getAction() == KeyEvent.ACTION_UP
                            && event.getRepeatCount() == 0) {
                        NoticeInfo noticeInfo = getNoticeConfig();
                        if (reportListener != null) {
                            // Reporting comes before onClose, so the report runs even when no
                            // close listener is set.
                            reportListener.reportClose(noticeInfo, isAutoClose());
                        }
                        if (closeListener != null) {
                            closeListener.onClose(noticeInfo, isAutoClose());
                            onNoticeClosed();
                        }
                        // Back is consumed even when both listeners are null, so the dialog's
                        // default Back handling never runs.
                        return true;
                    }
                    // Other keys, and Back key-down or repeats, go on to the dialog's default
                    // handling.
                    return false;
                }
            });
        }
    }

    public void setNoticeDialog(NoticeAlertDialog noticeDialog) {
        // Same pattern as setDialog but for NoticeAlertDialog; the two dialog fields are set
        // independently, and either may get a listener.
        if (PatchDispatcher.dispatch(new Object[]{noticeDialog}, this, patchInvoker, false, 1606,
                new Class[]{NoticeAlertDialog.class}, void.class).handled) {
            return;
        }
        this.noticeDialog = noticeDialog;
        if (noticeDialog != null) {
            noticeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public static Invoker patchInvoker;

                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    DispatchResult dispatchResult = PatchDispatcher.dispatch(
                            new Object[]{dialogInterface, keyCode, event}, this, patchInvoker, false, 1608,
                            new Class[]{DialogInterface.class, int.class, KeyEvent.class}, boolean.class);
                    if (dispatchResult.handled) {
                        return (Boolean) dispatchResult.result;
                    }
                    // Same single-release Back rule as the listener installed by setDialog.
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            && event.getAction() == KeyEvent.ACTION_UP
                            && event.getRepeatCount() == 0) {
                        NoticeInfo noticeInfo = getNoticeConfig();
                        if (reportListener != null) {
                            reportListener.reportClose(noticeInfo, isAutoClose());
                        }
                        if (closeListener != null) {
                            closeListener.onClose(noticeInfo, isAutoClose());
                            onNoticeClosed();
                        }
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    public void setOnCloseListener(NoticeCloseListener listener) {
        // Not routed through the patch hook; the key listeners read this field at press time, so a
        // change takes effect on the next Back press.
        this.closeListener = listener;
    }

    public void setOnNoticeReportListener(NoticeReportListener listener) {
        this.reportListener = listener;
    }
}
