/*
 * Tests PayFailDialogView in its two button states inside a shown NoticeAlertDialog, and the rows
 * made by PayItemAdapter. The show helper opens the dialog, then ties the view to it and to a
 * listener that records "dismiss" or "verify" in calls. Each click is judged by the listener calls
 * it produced and whether the dialog closed. Views are found by resource name through
 * ResourceUtils.getId.
 */
package com.xiaomi.gamecenter.sdk.payment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.gamecenter.sdk.adapter.PayItemAdapter;
import com.xiaomi.gamecenter.sdk.entry.PaymentItem;
import com.xiaomi.gamecenter.sdk.ui.notice.dialog.NoticeAlertDialog;
import com.xiaomi.gamecenter.sdk.utils.ResourceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Pay-failed dialog modes and the pay-method list. */
@RunWith(RobolectricTestRunner.class)
public class PayViewsTest {
    /**
     * Cleared between dialog modes, so each check sees only the calls from its own click.
     */
    private final List<String> calls = new ArrayList<>();
    private final PayFailDialogView.PayFailListener listener = new PayFailDialogView.PayFailListener() {
        public void onDismiss() { calls.add("dismiss"); }
        public void onVerify() { calls.add("verify"); }
    };
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Returns the dialog so the caller can check that a button click closed it.
     */
    private NoticeAlertDialog show(PayFailDialogView view) {
        NoticeAlertDialog dialog = new NoticeAlertDialog(activity);
        dialog.setView(view);
        dialog.show();
        view.setDialog(dialog);
        view.setListener(listener);
        return dialog;
    }

    /**
     * findViewById's result type is inferred from the return type, so a view that is not a Button
     * fails here with ClassCastException.
     */
    private Button button(View v, String name) {
        return v.findViewById(ResourceUtils.getId(activity, name));
    }

    @Test
    public void payFailDialogModes() {
        PayFailDialogView okOnly = new PayFailDialogView(activity);
        NoticeAlertDialog dialog = show(okOnly);
        // true selects the single-button mode: cancel is gone and OK shows its confirm text.
        // Clicking OK reports onDismiss and closes the dialog.
        okOnly.setButtonState(true);
        assertEquals(View.GONE, button(okOnly, "pay_fail_cancel_btn").getVisibility());
        assertEquals("确定", button(okOnly, "pay_fail_ok_btn").getText().toString());
        button(okOnly, "pay_fail_ok_btn").performClick();
        assertEquals(Arrays.asList("dismiss"), calls);
        assertFalse(dialog.isShowing());

        calls.clear();
        PayFailDialogView verify = new PayFailDialogView(activity);
        dialog = show(verify);
        // false selects the verify mode with both buttons shown.
        verify.setButtonState(false);
        // The text is given as HTML, and the text view must show it with the tags stripped.
        verify.setVerifyText("<b>请先完成实名认证</b>");
        assertEquals("请先完成实名认证", ((TextView) verify.findViewById(ResourceUtils.getId(activity, "pay_fail_text_tv"))).getText().toString());
        assertEquals(View.VISIBLE, button(verify, "pay_fail_cancel_btn").getVisibility());
        assertEquals("立即认证", button(verify, "pay_fail_ok_btn").getText().toString());
        // In verify mode the OK button reports onVerify instead of onDismiss, and still closes the
        // dialog.
        button(verify, "pay_fail_ok_btn").performClick();
        assertEquals(Arrays.asList("verify"), calls);
        assertFalse(dialog.isShowing());

        calls.clear();
        verify = new PayFailDialogView(activity);
        dialog = show(verify);
        verify.setButtonState(false);
        // In verify mode the cancel button reports onDismiss.
        button(verify, "pay_fail_cancel_btn").performClick();
        assertEquals(Arrays.asList("dismiss"), calls);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void payMethodListShowsLogoAndName() {
        PayItemAdapter adapter = new PayItemAdapter(activity);
        adapter.setItems(Arrays.asList(new PaymentItem(android.R.drawable.ic_dialog_info, "支付宝"),
                new PaymentItem(0, "微信支付")));
        assertEquals(2, adapter.getCount());
        FrameLayout parent = new FrameLayout(activity);
        // A null convertView makes the adapter create a new row.
        View row = adapter.getView(0, null, parent);
        assertEquals("支付宝", ((TextView) row.findViewById(ResourceUtils.getId(activity, "tv_name"))).getText().toString());
        ImageView logo = row.findViewById(ResourceUtils.getId(activity, "iv_logo"));
        // The shadow reports which resource id the drawable was created from, so the logo is
        // checked by id rather than by pixels.
        assertEquals(android.R.drawable.ic_dialog_info, shadowOf(logo.getDrawable()).getCreatedFromResId());
        // Passing the first row as convertView must return that same view, rebound to the second
        // item's name.
        View second = adapter.getView(1, row, parent);
        assertSame(row, second);
        assertEquals("微信支付", ((TextView) second.findViewById(ResourceUtils.getId(activity, "tv_name"))).getText().toString());
    }
}
