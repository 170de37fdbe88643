/*
 * Shows a verification web page in a centered, transparent overlay and turns its outcome into
 * ResultCallback calls. The page answers through onJsCallback, and the Back key goes through
 * keyListener on the web view or the fragment's own onKey; either path can end in handleExit.
 * handleExit picks onFinish, onCancel or a tip view from actionType and code, both read in
 * onCreate. With code 404 the web view is hidden and a real-name or visitor tip takes its place in
 * the same container, and onClick handles that tip's buttons. Most methods first ask
 * PatchDispatcher and return its result instead of running their body when it reports the call
 * handled.
 */
package com.xiaomi.gamecenter.sdk.verify;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.xiaomi.gamecenter.sdk.GameSdk;
import com.xiaomi.gamecenter.sdk.anti.AntiAddictionHelper;
import com.xiaomi.gamecenter.sdk.anti.AntiConfig;
import com.xiaomi.gamecenter.sdk.anti.model.AppInfo2;
import com.xiaomi.gamecenter.sdk.anti.model.UserInfo;
import com.xiaomi.gamecenter.sdk.log.LogConfig;
import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.payment.VerifyTipView;
import com.xiaomi.gamecenter.sdk.payment.VisitorView;
import com.xiaomi.gamecenter.sdk.statistics.StatEvent;
import com.xiaomi.gamecenter.sdk.statistics.StatReporter;
import com.xiaomi.gamecenter.sdk.utils.ClickUtils;
import com.xiaomi.gamecenter.sdk.utils.DisplayUtils;
import com.xiaomi.gamecenter.sdk.utils.ResourceUtils;
import com.xiaomi.gamecenter.sdk.web.webview.MiProgressView;
import com.xiaomi.gamecenter.sdk.web.webview.SdkWebView;
import com.xiaomi.gamecenter.sdk.web.webview.client.WebEventListener;

public class VerifyWebFragment extends Fragment implements View.OnClickListener, View.OnKeyListener, WebEventListener {
    /**
     * Static, so every instance shares it; it is passed to each PatchDispatcher.dispatch call in
     * this class.
     */
    public static Invoker patchRedirect;
    private String url;
    /**
     * Mode string from the arguments; the code compares it with "pay", "cp", "payFinish", "login"
     * and "visitorNoTimeLeft", and any other value takes handleExit's default branch.
     */
    private String actionType;
    private SdkWebView webView;
    /**
     * A value of 404 makes handleExit show a tip view instead of finishing; any other value
     * finishes on exit.
     */
    private int code;
    /**
     * Both tip views stay null until first shown and are then reused, which is why onClick checks
     * them for null.
     */
    private VisitorView visitorTipView;
    private VerifyTipView realNameTipView;
    private FrameLayout container;
    /**
     * May be null; every use checks it, and keyListener then just removes the fragment.
     */
    private ResultCallback callback;
    private String session;
    private String openId;
    private String uid;
    private String packageName;
    private String accountId;
    /**
     * URL recorded just before the last goBack, so Back on the same URL again exits instead of
     * looping; it starts empty.
     */
    private String lastUrl = "";

    /**
     * Back handling for keys that reach the web view itself: it steps back through the page
     * history while it can and otherwise exits like the fragment's onKey.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        public static Invoker patchRedirect;

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            DispatchResult result = PatchDispatcher.dispatch(new Object[]{v, keyCode, event}, this,
                    patchRedirect, false, 2111, new Class[]{View.class, int.class, KeyEvent.class}, boolean.class);
            if (result.handled) {
                return (Boolean) result.result;
            }
            // Acting only on ACTION_UP handles each press once instead of on both down and up.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                if (callback == null) {
                    removeFragment();
                    return true;
                }
                if (webView == null) {
                    callback.onCancel();
                    return true;
                }

                String newUrl = webView.getUrl();
                // Example: on page B after A, lastUrl is "" so B is recorded and the view goes
                // back to A; on A, canGoBack is false, so the next Back takes the exit branch.
                if(webView.getWebView().canGoBack() && !lastUrl.equals(newUrl)) {
                    if(newUrl != null) {
                        lastUrl = newUrl;
                    }
                    webView.getWebView().goBack();
                }else if (!TextUtils.equals("visitorNoTimeLeft", actionType)) {
                    // With visitor time used up Back never leaves the page, as in the fragment's
                    // own onKey; in any other mode it exits here.
                    // 2024 is the same event the fragment's own onKey reports for a back-key exit.
                    StatEvent.Builder builder = new StatEvent.Builder();
                    builder.setCode(2024);
                    StatReporter.report(builder.build());
                    handleExit();
                }

                // Back is consumed in every branch, even when nothing happens in visitorNoTimeLeft
                // mode.
                return true;
            }
            return false;
        }
    };

    /**
     * Sends one statistics event carrying the given code.
     */
    private void reportEvent(int event){
        if (PatchDispatcher.dispatch(new Object[]{event}, this, patchRedirect, false, 2107,
                new Class[]{int.class}, void.class).handled) {
            return;
        }
        StatEvent.Builder builder = new StatEvent.Builder();
        builder.setCode(event);
        StatReporter.report(builder.build());
    }

    /**
     * In pay mode the page codes 2022 to 2027 become 3030 to 3035 (2024 gives 3032), and any other
     * code gives -1; every other mode returns the code unchanged.
     */
    private int mapActionCode(int src){
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{src}, this, patchRedirect, false,
                2108, new Class[]{int.class}, int.class);
        if (result.handled) {
            return (Integer) result.result;
        }
        if("pay".equals(actionType)){
            if(src == 2022)
                return 3030;

            if(src == 2023)
                return 3031;

            if(src == 2024)
                return 3032;

            if(src == 2025)
                return 3033;

            if(src == 2026)
                return 3034;

            if(src == 2027)
                return 3035;

            return -1;
        }
        return src;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (PatchDispatcher.dispatch(new Object[]{savedInstanceState}, this, patchRedirect, false, 2096,
                new Class[]{Bundle.class}, void.class).handled) {
            return;
        }
        super.onCreate(savedInstanceState);
        // Only the fullscreen bit is set; the host window's other flags stay as they are.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Needs the arguments Bundle to be set before the fragment is created, since it is read
        // without a null check.
        url = getArguments().getString("_url");
        code = getArguments().getInt("_code");
        getArguments().getString("_bgUrl");
        getArguments().getInt("_configId");
        actionType = getArguments().getString("_actionType");
        getArguments().getBoolean("_visitorMode");
        session = getArguments().getString("_session");
        openId = getArguments().getString("_openId");
        uid = getArguments().getString("_uId");
        packageName = getActivity().getPackageName();
        // Together with uid, openId and session this must be non-empty for the visitor button to
        // work.
        accountId = GameSdk.getInstance().getAppInfo().getAppId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{inflater, container, savedInstanceState}, this,
                patchRedirect, false, 2097, new Class[]{LayoutInflater.class, ViewGroup.class, Bundle.class},
                View.class);
        if (result.handled) {
            return (View) result.result;
        }
        // The transparent container holds the web view and later the tip views, so showing a tip
        // only swaps visibility inside it.
        this.container = new FrameLayout(getActivity());
        this.container.setBackgroundColor(Color.TRANSPARENT);
        webView = new SdkWebView(getActivity());
        // The page is a fixed 320 by 300 dp box centered in the screen rather than filling it.
        int width = DisplayUtils.dip2px(getActivity(), 320.0F);
        int height = DisplayUtils.dip2px(getActivity(), 300.0F);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        layoutParams.gravity = Gravity.CENTER;
        // Web content debugging needs KITKAT (API 19) or later and is enabled only in debug log
        // builds.
        if(LogConfig.isDebug() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        webView.setLayoutParams(layoutParams);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setCorner(getResources().getDimension(ResourceUtils.getDimenId(getActivity(), "view_dimen_10")));
        // Keys pressed while the web view has focus go to keyListener, not to this fragment's
        // onKey.
        webView.setOnKeyListener(keyListener);
        this.container.addView(webView);
        // Passing this registers the fragment as the WebEventListener, so page events and
        // onJsCallback arrive here.
        webView.initWebView(this, null, "test", null);
        webView.loadUrl(url);
        StatEvent.Builder builder = new StatEvent.Builder();
        // 2022 marks the page being opened.
        builder.setCode(2022);
        StatReporter.report(builder.build());
        return this.container;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (PatchDispatcher.dispatch(new Object[]{view, savedInstanceState}, this, patchRedirect, false, 2098,
                new Class[]{View.class, Bundle.class}, void.class).handled) {
            return;
        }
        super.onViewCreated(view, savedInstanceState);
    }



    /**
     * Should be called before the user can act, or outcomes only remove the fragment without
     * notifying anyone.
     */
    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onWebClose() {

    }

    @Override
    public boolean onJsConfirm(WebView webView, String url, String message, JsResult result) {
        return false;
    }

    @Override
    public boolean onJsAlert(WebView webView, String url, String message, JsResult result) {
        return false;
    }

    @Override
    public void onProgressChanged(WebView webView, int progress) {
        if (PatchDispatcher.dispatch(new Object[]{webView, progress}, this, patchRedirect, false, 2100,
                new Class[]{WebView.class, int.class}, void.class).handled) {
            return;
        }
        // Uses the field, not the parameter, because the progress bar belongs to the SdkWebView
        // wrapper.
        MiProgressView miProgressView = this.webView.getMiprogress();
        if(miProgressView != null) {
            // The bar shows only while loading is strictly between 0 and 100 and hides at both
            // ends.
            if(progress > 0 && progress <100){
                if(!miProgressView.isShown()) {
                    miProgressView.setVisibility(View.VISIBLE);
                }
            } else {
                miProgressView.setVisibility(View.GONE);
            }
            miProgressView.setProgress(progress);
        }
    }

    @Override
    public void onWebReady() {
    }

    @Override
    public void onReceivedTitle(WebView webView, String title) {
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
    }

    @Override
    public void onLoadResource(WebView webView, String url) {
    }

    @Override
    public void onReceivedIcon(WebView webView, Bitmap icon) {
    }

    @Override
    public void onJsCallback(String param) {
        if (PatchDispatcher.dispatch(new Object[]{param}, this, patchRedirect, false, 2101,
                new Class[]{String.class}, void.class).handled) {
            return;
        }
        // Empty or unrecognised messages are ignored and the page stays open.
        if (!TextUtils.isEmpty(param)) {
            if (TextUtils.equals(param, "success")) {
                StatEvent.Builder builder = new StatEvent.Builder();
                builder.setCode(2029);
                StatReporter.report(builder.build());

                if (callback != null) {
                    callback.onFinish();
                }
                // The callback runs before removal, so the host is notified while the fragment is
                // still attached.
                removeFragment();
            } else if(TextUtils.equals(param, "successWithToast")) {
                Toast.makeText(getActivity(), "已为您保存在小宝箱-优惠券中", Toast.LENGTH_LONG).show();
                StatEvent.Builder builder = new StatEvent.Builder();
                builder.setCode(2029);
                StatReporter.report(builder.build());

                if (callback != null) {
                    callback.onFinish();
                }
                removeFragment();
            } else if (TextUtils.equals(param, "closed")) {
                StatEvent.Builder builder = new StatEvent.Builder();
                builder.setCode(2023);
                StatReporter.report(builder.build());
                // "closed" goes through handleExit, so the result depends on actionType and code
                // rather than always cancelling.
                handleExit();
            }

        }

    }

    @Override
    public void onClick(View v) {
        if (PatchDispatcher.dispatch(new Object[]{v}, this, patchRedirect, false, 2099,
                new Class[]{View.class}, void.class).handled) {
            return;
        }
        int id = v.getId();
        // Rapid repeat taps are dropped before any button is matched, so one tap cannot report or
        // finish twice.
        if (ClickUtils.isFastDoubleClick()) return;
        if (realNameTipView != null) {
            if (id == realNameTipView.getOkBtnId()) {
                StatEvent.Builder builder = new StatEvent.Builder();
                builder.setCode(2025);
                StatReporter.report(builder.build());
                if(callback != null) {
                    callback.onCancel();
                }
                removeFragment();
                return;
            }
            // Returns to the same web view instead of reloading, so the page keeps its state.
            if(id == realNameTipView.getVerifyBtnId()){
                //实名验证，重新拉起验证
                StatEvent.Builder builder = new StatEvent.Builder();
                builder.setCode(2026);
                StatReporter.report(builder.build());

                realNameTipView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                return;
            }
        }

        // With neither tip view created, clicks have nothing to match and are ignored.
        if(visitorTipView == null) return;
        if (id == visitorTipView.getVisitorBtnId()) {
            // All four account values are required; if any is empty a toast is shown and the
            // fragment stays open.
            if(TextUtils.isEmpty(accountId) || TextUtils.isEmpty(uid) || TextUtils.isEmpty(openId) || TextUtils.isEmpty(session)) {
                Toast.makeText(getActivity(), "获取账号信息失败,无法进入游客模式", Toast.LENGTH_LONG).show();
                return;
            }
            // App and user info must be set on AntiAddictionHelper before start is called with the
            // package name.
            AntiAddictionHelper.setAppInfo(new AppInfo2(accountId, getActivity().getPackageName(), true, false));
            UserInfo userInfo = new UserInfo(uid, openId, session);
            userInfo.setVisitorEnabled(AntiConfig.visitorEnabled);
            AntiAddictionHelper.setUserInfo(userInfo);
            AntiAddictionHelper.start(packageName);

            StatEvent.Builder builder = new StatEvent.Builder();
            builder.setCode(2029);
            StatReporter.report(builder.build());
            if(callback != null) {
                callback.onFinish();
            }
            removeFragment();
            return;
        }
        // Like the real-name tip's verify button, it hides the tip and shows the web view again.
        if(id == visitorTipView.getVerifyBtnId()){
            StatEvent.Builder builder = new StatEvent.Builder();
            builder.setCode(2026);
            StatReporter.report(builder.build());
            visitorTipView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Handles keys that reach the fragment's own listener; unlike keyListener it never goes back
     * through page history and exits on the first Back.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        DispatchResult result = PatchDispatcher.dispatch(new Object[]{v, keyCode, event}, this,
                patchRedirect, false, 2102, new Class[]{View.class, int.class, KeyEvent.class}, boolean.class);
        if (result.handled) {
            return (Boolean) result.result;
        }
        // Here every key, not only Back, is consumed and nothing is reported.
        if (TextUtils.equals("visitorNoTimeLeft", actionType)) {
            //游客时间已耗尽时拦截返回键
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            StatEvent.Builder builder = new StatEvent.Builder();
            builder.setCode(2024);
            StatReporter.report(builder.build());

            handleExit();
            return true;
        }
        return false;
    }

    /**
     * Removes the fragment registered under the tag "VerifyWebView", so it must have been added
     * with that tag; allowing state loss lets removal happen even after the activity saved its
     * state.
     */
    private void removeFragment() {
        if (PatchDispatcher.dispatch(new Object[0], this, patchRedirect, false, 2104,
                new Class[0], void.class).handled) {
            return;
        }
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            fm.beginTransaction().remove(fm.findFragmentByTag("VerifyWebView")).commitAllowingStateLoss();
        }
    }

    /**
     * Decides the outcome when the user leaves the page: "cp" cancels, "payFinish" finishes, and
     * other modes finish unless code is 404.
     */
    private void handleExit() {
        if (PatchDispatcher.dispatch(new Object[0], this, patchRedirect, false, 2103,
                new Class[0], void.class).handled) {
            return;
        }
        if ("cp".equals(actionType)) {
            //通知CP已取消
            if(callback != null) {
                callback.onCancel();
            }
            removeFragment();
        } else if("payFinish".equals(actionType)) {
            if(callback != null) {
                callback.onFinish();
            }
            removeFragment();
        }else {
            // Example: with actionType "login" and code 200, onFinish is called; with code 404 the
            // tip path runs instead.
            if (code != 404) {
                //成功退出，告诉CP
                if(callback != null) {
                    callback.onFinish();
                }
                removeFragment();
            } else {
                // The fragment stays on screen here, so the host is notified only later by a tip
                // button.
                webView.setVisibility(View.INVISIBLE);
                if("login".equals(actionType) && AntiConfig.visitorEnabled) {
                    showVisitorTip();
                }else {
                    showRealNameTip();
                }
            }
        }
    }

    /**
     * Hides the web view and any visitor tip, then shows the real-name tip, building it once on
     * first use.
     */
    private void showRealNameTip() {
        if (PatchDispatcher.dispatch(new Object[0], this, patchRedirect, false, 2105,
                new Class[0], void.class).handled) {
            return;
        }
        //隐藏主界面，隐藏游客界面
        webView.setVisibility(View.GONE);
        if(visitorTipView != null) {
            visitorTipView.setVisibility(View.GONE);
        }

        // The tip text and button label are chosen only when the view is built, from the
        // actionType at that moment.
        if(realNameTipView == null) {
            realNameTipView = new VerifyTipView(getActivity(), this);

            String tip = "您未完成真实身份登记，根据国家规定，无法继续操作";
            String btnText = "退出游戏";
            if("pay".equals(actionType)) {
                tip = "您未完成真实身份登记，根据国家规定，无法为游戏充值";
                btnText = "取消支付";
            } else if("login".equals(actionType) || "visitorNoTimeLeft".equals(actionType)){
                tip = "您未完成真实身份登记，根据国家规定，无法登录游戏";
            }
            realNameTipView.setTipText(tip);
            realNameTipView.setOkBtnText(btnText);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(DisplayUtils.dip2px(getActivity(), 326.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            container.addView(realNameTipView, layoutParams);
        }
        realNameTipView.setVisibility(View.VISIBLE);
        // Reported through mapActionCode, so in pay mode 2207 becomes -1 and in other modes stays
        // 2207.
        reportEvent(mapActionCode(2207));
    }

    /**
     * Mirrors showRealNameTip for the visitor tip, which handleExit uses only in login mode with
     * visitor mode enabled.
     */
    private void showVisitorTip() {
        if (PatchDispatcher.dispatch(new Object[0], this, patchRedirect, false, 2106,
                new Class[0], void.class).handled) {
            return;
        }
        //隐藏主界面，隐藏实名登记界面
        webView.setVisibility(View.GONE);
        if(realNameTipView != null) {
            realNameTipView.setVisibility(View.GONE);
        }

        if(visitorTipView == null) {
            visitorTipView = new VisitorView(getActivity(), this);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(DisplayUtils.dip2px(getActivity(), 326.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            container.addView(visitorTipView, layoutParams);
        }
        visitorTipView.setVisibility(View.VISIBLE);
        // As with 2207 above, 2208 becomes -1 in pay mode and stays 2208 otherwise.
        reportEvent(mapActionCode(2208));
    }

    /**
     * Lets the host route keys to the same Back handling the web view uses.
     */
    public View.OnKeyListener getKeyListener() {
        return keyListener;
    }

}
