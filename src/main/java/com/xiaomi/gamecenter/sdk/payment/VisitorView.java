/*
 * A view inflated from a layout that offers a verify button and a visitor button, both wired to
 * the single click listener passed to the constructor. getVerifyBtnId and getVisitorBtnId return
 * the buttons' layout ids, so that listener can compare the clicked view's id to tell which choice
 * was made.
 */
package com.xiaomi.gamecenter.sdk.payment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;
import com.xiaomi.gamecenter.sdk.utils.ResourceUtils;

public class VisitorView extends RelativeLayout {
    // Hot-patch hook: when a patch handles a call, the original body is skipped.
    public static Invoker redirector;
    private View.OnClickListener clickListener;
    private TextView verifyButton;
    private TextView visitorButton;

    /**
     * The listener is stored before initViews runs, because initViews attaches it to both buttons.
     */
    public VisitorView(Context context, View.OnClickListener listener) {
        super(context);
        this.clickListener = listener;
        initViews();
    }

    private void initViews() {
        if (PatchDispatcher.dispatch(new Object[0], this, redirector, false, 2081, new Class[0], void.class).handled) {
            return;
        }
        // Inflates into this view itself, with layout and view ids looked up by resource name at
        // runtime through ResourceUtils.
        View v = LayoutInflater.from(getContext()).inflate(ResourceUtils.getLayoutId(getContext(), "mio_dialog_verify_visitor"), this);
        this.verifyButton = v.findViewById(ResourceUtils.getId(getContext(), "mio_dialog_verify_visitor_verify"));
        this.verifyButton.setOnClickListener(this.clickListener);
        this.visitorButton = v.findViewById(ResourceUtils.getId(getContext(), "mio_dialog_verify_visitor_visitor"));
        this.visitorButton.setOnClickListener(this.clickListener);
    }

    public int getVerifyBtnId() {
        DispatchResult redirect = PatchDispatcher.dispatch(new Object[0], this, redirector, false, 2082, new Class[0], int.class);
        if (redirect.handled) {
            return ((Integer) redirect.result).intValue();
        }
        return this.verifyButton.getId();
    }

    public int getVisitorBtnId() {
        DispatchResult redirect = PatchDispatcher.dispatch(new Object[0], this, redirector, false, 2083, new Class[0], int.class);
        if (redirect.handled) {
            return ((Integer) redirect.result).intValue();
        }
        return this.visitorButton.getId();
    }
}
