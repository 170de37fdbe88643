/*
 * A view inflated from a layout that shows a tip message with a verify button and a back button,
 * both wired to the single click listener given at construction. The id getters return each
 * button's layout id, so that one listener can tell the two buttons apart by comparing the clicked
 * view's id. The text setters ignore empty input, keeping whatever text the layout supplies.
 */
package com.xiaomi.gamecenter.sdk.payment;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;
import com.xiaomi.gamecenter.sdk.utils.ResourceUtils;

public class VerifyTipView extends RelativeLayout {
    // Hot-patch hook: when a patch handles a call, the original body is skipped.
    public static Invoker redirector;
    private View.OnClickListener clickListener;
    private TextView okButton;
    private TextView tipText;
    private TextView verifyButton;

    /**
     * The listener must be stored before initViews, because initViews attaches it to both buttons.
     */
    public VerifyTipView(Context context, View.OnClickListener listener) {
        super(context);
        this.clickListener = listener;
        initViews();
    }

    private void initViews() {
        if (PatchDispatcher.dispatch(new Object[0], this, redirector, false, 2076, new Class[0], void.class).handled) {
            return;
        }
        // Inflating with this as the root attaches the layout to the view itself, so v is this
        // view; layout and view ids are looked up by name at runtime through ResourceUtils.
        View v = LayoutInflater.from(getContext()).inflate(ResourceUtils.getLayoutId(getContext(), "mio_dialog_verify_tip"), this);
        this.verifyButton = v.findViewById(ResourceUtils.getId(getContext(), "mio_dialog_verify_tips_verify"));
        this.verifyButton.setOnClickListener(this.clickListener);
        this.okButton = v.findViewById(ResourceUtils.getId(getContext(), "mio_dialog_verify_tips_backBtn"));
        this.okButton.setOnClickListener(this.clickListener);
        this.tipText = v.findViewById(ResourceUtils.getId(getContext(), "mio_dialog_verify_tips_tipsTextView"));
    }

    public int getOkBtnId() {
        DispatchResult redirect = PatchDispatcher.dispatch(new Object[0], this, redirector, false, 2080, new Class[0], int.class);
        if (redirect.handled) {
            return ((Integer) redirect.result).intValue();
        }
        return this.okButton.getId();
    }

    public int getVerifyBtnId() {
        DispatchResult redirect = PatchDispatcher.dispatch(new Object[0], this, redirector, false, 2079, new Class[0], int.class);
        if (redirect.handled) {
            return ((Integer) redirect.result).intValue();
        }
        return this.verifyButton.getId();
    }

    public void setOkBtnText(String text) {
        if (PatchDispatcher.dispatch(new Object[]{text}, this, redirector, false, 2078, new Class[]{String.class}, void.class).handled) {
            return;
        }
        // Null or empty text leaves the current label unchanged, and the same rule applies to
        // setTipText.
        if (!TextUtils.isEmpty(text)) {
            this.okButton.setText(text);
        }
    }

    public void setTipText(String text) {
        if (PatchDispatcher.dispatch(new Object[]{text}, this, redirector, false, 2077, new Class[]{String.class}, void.class).handled) {
            return;
        }
        if (!TextUtils.isEmpty(text)) {
            this.tipText.setText(text);
        }
    }
}
