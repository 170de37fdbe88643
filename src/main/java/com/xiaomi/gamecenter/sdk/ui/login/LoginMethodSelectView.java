/*
 * Lets the user pick a login method from an inflated layout and reports every outcome as
 * ACTION_FAIL with a reason code, then clears the login state. Clicks must pass a 500 ms debounce.
 * The back row reports 40001, while the qq, wechat and weibo rows hide this view behind a confirm
 * dialog for codes 50002 to 50004. Repeated taps on the title reveal a hidden debug text. The
 * hardware back key opens a non-cancelable dialog whose right button reports 11, while its other
 * two buttons only close it.
 */
package com.xiaomi.gamecenter.sdk.ui.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.gamecenter.sdk.anti.AntiAddictionHelper;
import com.xiaomi.gamecenter.sdk.log.Logger;
import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.ui.ActionTransfor;
import com.xiaomi.gamecenter.sdk.ui.BaseActivity;
import com.xiaomi.gamecenter.sdk.utils.DialogUtils;
import com.xiaomi.gamecenter.sdk.utils.ResourceUtils;

public class LoginMethodSelectView extends BaseActivity implements View.OnClickListener {

    public static Invoker patchRedirect;

    private RelativeLayout backLayout;
    private RelativeLayout qqLayout;
    private RelativeLayout wechatLayout;
    private RelativeLayout weiboLayout;
    /**
     * Time of the last accepted click in ms; it is 0 until the first click, which therefore always
     * passes the debounce.
     */
    private long lastClickTime;
    /**
     * Start of the current title-tap window, not the time of the latest tap.
     */
    private long lastHiddenTapTime;
    /**
     * Title taps counted in the current window.
     */
    private long hiddenTapCount;
    private TextView debugText;
    private TextView titleText;

    public LoginMethodSelectView(Context context) {
        super(context);
        // The layout is inflated straight into this view. The child views below are found through
        // ids resolved by name.
        LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId(context, "mio_view_login_method"), this, true);
        backLayout = (RelativeLayout) findViewById(ResourceUtils.getId(context, "back_layout"));
        qqLayout = (RelativeLayout) findViewById(ResourceUtils.getId(context, "qq_layout"));
        wechatLayout = (RelativeLayout) findViewById(ResourceUtils.getId(context, "wechat_layout"));
        weiboLayout = (RelativeLayout) findViewById(ResourceUtils.getId(context, "weibo_layout"));
        titleText = (TextView) findViewById(ResourceUtils.getId(context, "title_text"));
        debugText = (TextView) findViewById(ResourceUtils.getId(context, "debug_text"));
        // All five targets share this listener; onClick tells them apart by id.
        backLayout.setOnClickListener(this);
        qqLayout.setOnClickListener(this);
        wechatLayout.setOnClickListener(this);
        weiboLayout.setOnClickListener(this);
        titleText.setOnClickListener(this);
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
        if (PatchDispatcher.dispatch(new Object[]{view}, this, patchRedirect, false, 1344, new Class[]{View.class}, Void.TYPE).handled) {
            return;
        }
        long curClickTime = System.currentTimeMillis();
        // 防止重复点击
        if (lastClickTime > 0 && curClickTime - lastClickTime < 500) {
            return;
        }
        // Rejected clicks do not move lastClickTime, so the gap is measured from the last accepted
        // click. With clicks at 1000, 1300 and 1600 ms, only the middle one is dropped.
        lastClickTime = curClickTime;
        int id = view.getId();
        if (backLayout.getId() == id) {
            postResultAction(40001);
        } else if (qqLayout.getId() == id) {
            showInstallDialog(50002);
        } else if (wechatLayout.getId() == id) {
            showInstallDialog(50003);
        } else if (weiboLayout.getId() == id) {
            showInstallDialog(50004);
        } else if (titleText.getId() == id) {
            // 5秒内连续多次点击标题后显示隐藏文本
            long curTime = System.currentTimeMillis();
            // The reveal needs more than four counted taps within 5000 ms of the window's first
            // tap. With accepted taps every 500 ms from 0, the tap at 0 opens the window with
            // count 1, the taps at 500 to 2000 raise it to 5, and the tap at 2500 shows the text.
            if (hiddenTapCount > 4 && curTime - lastHiddenTapTime < 5000) {
                debugText.setVisibility(View.VISIBLE);
                return;
            }
            // A tap after the window expires starts a new window that counts itself. A gap of
            // exactly 5000 ms falls through and is counted in the old window.
            if (curTime - lastHiddenTapTime > 5000) {
                lastHiddenTapTime = curTime;
                hiddenTapCount = 1;
                return;
            }
            hiddenTapCount++;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{keyCode, keyEvent}, this, patchRedirect, false, 1343, new Class[]{Integer.TYPE, KeyEvent.class}, Boolean.TYPE);
        if (result.handled) {
            return ((Boolean) result.result).booleanValue();
        }
        // Back opens a confirmation and returns true, so the key is consumed; other keys return
        // false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Logger.e("MiGameSDK", "ViewSelectLoginMethod keyEvent back");
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            View container = LayoutInflater.from(getContext()).inflate(ResourceUtils.getLayoutId(getContext(), "mio_dialog_cancel_login"), null);
            Button closeButton = (Button) container.findViewById(ResourceUtils.getId(getContext(), "btn_close"));
            Button leftButton = (Button) container.findViewById(ResourceUtils.getId(getContext(), "btn_left"));
            Button rightButton = (Button) container.findViewById(ResourceUtils.getId(getContext(), "btn_right"));

            final AlertDialog dialog = builder.create();
            // The dialog is shown before its window content is set, so the custom layout replaces
            // the one the AlertDialog installs when shown.
            dialog.show();
            dialog.getWindow().setContentView(container);
            // 设置Dialog对齐方式
            dialog.getWindow().setGravity(Gravity.CENTER);
            // With both flags off, neither the back key nor an outside touch can close it; only
            // the three buttons do.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            leftButton.setOnClickListener(new View.OnClickListener() {
                public static Invoker patchRedirect;

                @Override
                public void onClick(View v) {
                    if (PatchDispatcher.dispatch(new Object[]{v}, this, patchRedirect, false, 1347, new Class[]{View.class}, Void.TYPE).handled) {
                        return;
                    }
                    dialog.dismiss();
                }
            });
            rightButton.setOnClickListener(new View.OnClickListener() {
                public static Invoker patchRedirect;

                @Override
                public void onClick(View v) {
                    if (PatchDispatcher.dispatch(new Object[]{v}, this, patchRedirect, false, 1348, new Class[]{View.class}, Void.TYPE).handled) {
                        return;
                    }
                    dialog.dismiss();
                    // Only this button reports a result: reason 11, posted after the dialog is
                    // closed.
                    postResultAction(11);
                }
            });
            closeButton.setOnClickListener(new View.OnClickListener() {
                public static Invoker patchRedirect;

                @Override
                public void onClick(View v) {
                    if (PatchDispatcher.dispatch(new Object[]{v}, this, patchRedirect, false, 1349, new Class[]{View.class}, Void.TYPE).handled) {
                        return;
                    }
                    dialog.dismiss();
                }
            });
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each outcome of this screen ends here. The reason is logged and posted with ACTION_FAIL,
     * then the login state for the current context is cleared.
     */
    private void postResultAction(int reason) {
        if (PatchDispatcher.dispatch(new Object[]{reason}, this, patchRedirect, false, 1342, new Class[]{Integer.TYPE}, Void.TYPE).handled) {
            return;
        }
        Logger.e("MiGameSDK", "ViewSelectLoginMethod postResultAction:" + reason);
        postResult(ActionTransfor.ActionResult.ACTION_FAIL, reason);
        clearLoginState(getContext());
    }

    private void showInstallDialog(final int code) {
        if (PatchDispatcher.dispatch(new Object[]{code}, this, patchRedirect, false, 1345, new Class[]{Integer.TYPE}, Void.TYPE).handled) {
            return;
        }
        Logger.e("MiGameSDK", "ViewSelectLoginMethod showInstallDialog:" + code);
        String appName = "";
        // Only the three known codes get a label; any other code returns before the view is hidden
        // or a dialog is shown.
        switch (code) {
            case 50002:
                appName = "QQ登录";
                break;
            case 50003:
                appName = "微信登录";
                break;
            case 50004:
                appName = "微博登录";
                break;

            default:
                return;
        }
        // The view stays hidden while the dialog is up. Cancel makes it visible again, while
        // confirm reports the code and leaves it hidden.
        setVisibility(View.GONE);
        DialogUtils.showConfirmDialog(AntiAddictionHelper.getCurrentActivity(), 0L, appName,
                new DialogUtils.DialogCallback() {
                    public static Invoker patchRedirect;

                    @Override
                    public void onConfirm() {
                        if (PatchDispatcher.dispatch(new Object[0], this, patchRedirect, false, 1350, new Class[0], Void.TYPE).handled) {
                            return;
                        }
                        postResultAction(code);
                    }

                    @Override
                    public void onCancel() {
                        if (PatchDispatcher.dispatch(new Object[0], this, patchRedirect, false, 1351, new Class[0], Void.TYPE).handled) {
                            return;
                        }
                        setVisibility(View.VISIBLE);
                    }
                });
    }
}
