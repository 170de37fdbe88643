/*
 * Pay-failure dialog content: a message text and two buttons that report the user's choice to a
 * listener. setButtonState chooses between two modes, OK-only or verify-plus-cancel. onClick later
 * reads the cancel button's visibility to tell which mode is active. The owner must pass the
 * hosting dialog through setDialog so that clicks can dismiss it. Every method except setDialog
 * first offers the call to PatchDispatcher and skips its own body when the result is handled.
 */
package com.xiaomi.gamecenter.sdk.payment;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;
import com.xiaomi.gamecenter.sdk.ui.notice.dialog.NoticeAlertDialog;
import com.xiaomi.gamecenter.sdk.utils.ResourceUtils;

import java.lang.ref.WeakReference;

public class PayFailDialogView extends FrameLayout implements View.OnClickListener {
    public static Invoker hookDispatcher;
    /**
     * Set only through setDialog and cleared by dismissDialog.
     */
    private NoticeAlertDialog dialog;
    private Button cancelButton;
    private TextView messageText;
    private Button okButton;
    /**
     * Held weakly, so the listener may be collected while the view lives; each callback checks
     * get() for null first.
     */
    private WeakReference<PayFailListener> listener;

    public interface PayFailListener {
        void onDismiss();

        void onVerify();
    }

    private void dismissDialog() {
        // Dismisses at most once: the field is nulled afterwards, so a second call finds it null
        // and does nothing.
        if (!PatchDispatcher.dispatch(new Object[0], this, hookDispatcher, false, 2064, new Class[0], Void.TYPE).handled && this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }
    }

    private void initViews(Context context) {
        if (!PatchDispatcher.dispatch(new Object[]{context}, this, hookDispatcher, false, 2062, new Class[]{Context.class}, Void.TYPE).handled) {
            // Passing this as the root attaches the inflated layout as this FrameLayout's child.
            View root = LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId(context, "mio_dialog_pay_fail"), this);
            ImageView imageView = root.findViewById(ResourceUtils.getId(context, "pay_fail_img"));
            TextView textView = root.findViewById(ResourceUtils.getId(context, "pay_fail_title"));
            this.messageText = root.findViewById(ResourceUtils.getId(context, "pay_fail_text_tv"));
            this.okButton = root.findViewById(ResourceUtils.getId(context, "pay_fail_ok_btn"));
            this.cancelButton = root.findViewById(ResourceUtils.getId(context, "pay_fail_cancel_btn"));
            // Both buttons route to onClick, which tells them apart by resource id.
            this.okButton.setOnClickListener(this);
            this.cancelButton.setOnClickListener(this);
        }
    }

    public PayFailDialogView(Context context) {
        super(context);
        // initViews must run here because setButtonState, setVerifyText and onClick all use the
        // fields it fills.
        initViews(context);
    }

    /**
     * True hides Cancel and labels the OK button "btn_ok". False shows Cancel and labels OK
     * "verify_now". onClick depends on this visibility.
     */
    public void setButtonState(boolean okOnly) {
        if (!PatchDispatcher.dispatch(new Object[]{new Byte(okOnly ? (byte) 1 : (byte) 0)}, this, hookDispatcher, false, 2060, new Class[]{Boolean.TYPE}, Void.TYPE).handled) {
            if (okOnly) {
                this.cancelButton.setVisibility(View.GONE);
                this.okButton.setText(ResourceUtils.getString(getContext(), "btn_ok"));
                return;
            }
            this.cancelButton.setVisibility(View.VISIBLE);
            this.okButton.setText(ResourceUtils.getString(getContext(), "verify_now"));
        }
    }

    @Override
    public void onClick(View view) {
        if (!PatchDispatcher.dispatch(new Object[]{view}, this, hookDispatcher, false, 2065, new Class[]{View.class}, Void.TYPE).handled) {
            if (view.getId() == ResourceUtils.getId(getContext(), "pay_fail_ok_btn")) {
                // A visible Cancel button means verify mode, where OK calls onVerify; otherwise OK
                // only reports onDismiss.
                if (this.cancelButton.getVisibility() == View.VISIBLE) {
                    if (this.listener != null && this.listener.get() != null) {
                        // The dialog is closed before onVerify runs. The later dismissDialog call
                        // then finds the field null and does nothing.
                        dismissDialog();
                        this.listener.get().onVerify();
                    }
                } else if (this.listener != null && this.listener.get() != null) {
                    this.listener.get().onDismiss();
                }
            } else if (this.listener != null && this.listener.get() != null) {
                // The Cancel button, or any other view routed here, reports onDismiss.
                this.listener.get().onDismiss();
            }
            // Runs on every click, so the dialog closes even when no listener is set or the
            // listener has been collected.
            dismissDialog();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{keyCode, keyEvent}, this, hookDispatcher, false, 2066, new Class[]{Integer.TYPE, KeyEvent.class}, Boolean.TYPE);
        if (result.handled) {
            return ((Boolean) result.result).booleanValue();
        }
        // The listener is told about Back, but the event still goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.listener != null && this.listener.get() != null) {
            this.listener.get().onDismiss();
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * Not dispatched. Without this call, dismissDialog has nothing to close.
     */
    public void setDialog(NoticeAlertDialog noticeAlertDialog) {
        this.dialog = noticeAlertDialog;
    }

    public void setListener(PayFailListener payFailListener) {
        if (!PatchDispatcher.dispatch(new Object[]{payFailListener}, this, hookDispatcher, false, 2063, new Class[]{PayFailListener.class}, Void.TYPE).handled) {
            // A null argument still yields a reference, whose get() returns null, so callbacks are
            // skipped.
            this.listener = new WeakReference<>(payFailListener);
        }
    }

    public void setVerifyText(String html) {
        if (!PatchDispatcher.dispatch(new Object[]{html}, this, hookDispatcher, false, 2061, new Class[]{String.class}, Void.TYPE).handled) {
            // Older versions only have the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The string is parsed as HTML, so markup such as line breaks or bold text in the
                // verify message is rendered.
                this.messageText.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT));
            } else {
                this.messageText.setText(Html.fromHtml(html));
            }
        }
    }
}
