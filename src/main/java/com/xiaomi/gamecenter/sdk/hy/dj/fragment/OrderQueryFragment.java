/*
 * Shows a blocking progress dialog while it queries an order's status, then reports the outcome to
 * the caller's PayResultCallback and closes its activity. onCreate reads the app info and purchase
 * from a bundle, builds a PurchaseOrder with this fragment as its listener, and requests pay info
 * for the first order id. Listener callbacks and the optional polling countdown lead to
 * finishWithCode or finishWithResult, which share the cleanup of the query, dialog and timer.
 * Every method first offers its call to PatchDispatcher.dispatch and skips its own body when the
 * result is marked handled.
 */
package com.xiaomi.gamecenter.sdk.hy.dj.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.CountDownTimer;

import com.xiaomi.gamecenter.sdk.GameSdk;
import com.xiaomi.gamecenter.sdk.hy.dj.PayResultCallback;
import com.xiaomi.gamecenter.sdk.hy.dj.api.ErrorMessages;
import com.xiaomi.gamecenter.sdk.hy.dj.model.AppInfo;
import com.xiaomi.gamecenter.sdk.hy.dj.model.CallModel;
import com.xiaomi.gamecenter.sdk.hy.dj.order.OrderListener;
import com.xiaomi.gamecenter.sdk.hy.dj.order.PurchaseOrder;
import com.xiaomi.gamecenter.sdk.hy.dj.purchase.OrderPurchase;
import com.xiaomi.gamecenter.sdk.hy.dj.purchase.Purchase;
import com.xiaomi.gamecenter.sdk.log.Logger;
import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;
import com.xiaomi.gamecenter.sdk.user.AccountInfo;
import com.xiaomi.gamecenter.sdk.utils.PayUtil;

/**
 * 通过该Fragment对订单状态进行查询
 */
public class OrderQueryFragment extends Fragment implements OrderListener {
    /**
     * Key used to look up the caller's PayResultCallback in CallModel when finishing.
     */
    private long callKey;
    /**
     * Order ids taken from the app info; only the first one is queried.
     */
    private String[] orderIds;
    private Purchase purchase;
    protected PurchaseOrder orderQuery;
    /**
     * Holds the app info and purchase, and is kept so onSaveInstanceState can store it again.
     */
    private Bundle args;
    public ProgressDialog progressDialog;
    /**
     * Non-null only while a polling countdown runs; the finish methods and onDestroy cancel it and
     * reset it to null.
     */
    public CountDownTimer countDownTimer;
    /**
     * Passed to every dispatch call in this class; the shown code never assigns it.
     */
    public static Invoker instantChange;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DispatchResult proxy = PatchDispatcher.dispatch(new Object[]{savedInstanceState}, this, instantChange, false, 679, new Class[]{Bundle.class}, Void.TYPE);
        if (proxy.handled) {
            return;
        }
        super.onCreate(savedInstanceState);

        // The intent's bundle is read first and is replaced by the saved one on recreation, so
        // saved state takes precedence.
        args = getActivity().getIntent().getBundleExtra("_bundle");
        if (savedInstanceState != null) {
            args = savedInstanceState.getBundle("_bundle");
        }

        AppInfo appInfo = (AppInfo) args.getSerializable("_appinfo");

        orderIds = appInfo.getOrderIds();
        purchase = (Purchase) args.getSerializable("_purchase");

        callKey = appInfo.getCallKey();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("正在获取订单信息...");
        // Not cancelable, so the user cannot dismiss it; only the finish methods close it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        orderQuery = new PurchaseOrder(getActivity(), appInfo, purchase);
        orderQuery.setListener(this);
        // The query only starts when the current token resolves to an account; otherwise no
        // request is sent and the caller is told of the failure.
        if (AccountInfo.loadByToken(GameSdk.getInstance().getToken()) != null) {
            queryOrder();
        } else {
            finishWithCode(3060);
        }
    }

    private void queryOrder() {
        DispatchResult proxy = PatchDispatcher.dispatch(new Object[]{}, this, instantChange, false, 687, new Class[]{}, Void.TYPE);
        if (proxy.handled) {
            return;
        }
        // Only an OrderPurchase starts a request; any other purchase type just logs an error and
        // sends nothing.
        if (purchase instanceof OrderPurchase) {
            orderQuery.requestPayInfo(orderIds[0]);
        } else {
            Logger.error("hydj", "purchase should be instance of OrderPurchase");
        }
    }

    @Override
    public void onFailure() {
        DispatchResult proxy = PatchDispatcher.dispatch(new Object[]{}, this, instantChange, false, 680, new Class[]{}, Void.TYPE);
        if (proxy.handled) {
            return;
        }
        // A general failure is reported with the fixed code 3060, the same code onCreate uses when
        // no account is found.
        finishWithCode(3060);
    }

    @Override
    public void onError(int errorCode) {
        DispatchResult proxy = PatchDispatcher.dispatch(new Object[]{errorCode}, this, instantChange, false, 681, new Class[]{Integer.TYPE}, Void.TYPE);
        if (proxy.handled) {
            return;
        }
        // The listener's code passes straight through, so its text comes from ErrorMessages in
        // finishWithCode.
        finishWithCode(errorCode);
    }

    @Override
    public void onOrderStatus(int orderStatus, String transdata, String signature) {
        DispatchResult proxy = PatchDispatcher.dispatch(new Object[]{orderStatus, transdata, signature}, this, instantChange, false, 682, new Class[]{Integer.TYPE, String.class, String.class}, Void.TYPE);
        if (proxy.handled) {
            return;
        }
        // Only statuses 4012 and 4013 finish; any other status is ignored and leaves the dialog
        // and any countdown running. For 4012 the signature is appended, e.g. transdata "a=1" with
        // signature "s" becomes "a=1&s" and is sent with code 195.
        int resultCode = 0;
        switch (orderStatus) {
            case 4012:
                resultCode = 195;
                transdata += "&" + signature;
                finishWithResult(resultCode, transdata);
                break;
            case 4013:
                resultCode = 196;
                finishWithResult(resultCode, transdata);
                break;
        }
    }


    /**
     * Polls by calling orderQuery.queryOrder() on each tick for delay milliseconds. If nothing
     * finishes the fragment first, onFinish reports a code chosen by payType and ends with 185. A
     * second call while a timer exists only changes the dialog message, so the first delay and
     * interval stay in force.
     */
    public void startCountdown(final String payType, long delay, long interval) {
        DispatchResult proxy = PatchDispatcher.dispatch(new Object[]{payType, delay, interval}, this, instantChange, false, 683, new Class[]{String.class, Long.TYPE, Long.TYPE}, Void.TYPE);
        if (proxy.handled) {
            return;
        }
        progressDialog.setMessage("正在查询订单信息...");
        if (countDownTimer == null) {
            countDownTimer = new CountDownTimer(delay, interval) {
                // This is the timer's own field, separate from the fragment's, and is used by the
                // timer's dispatch calls.
                public static Invoker instantChange;

                @Override
                public void onTick(long millisUntilFinished) {
                    DispatchResult proxy = PatchDispatcher.dispatch(new Object[]{millisUntilFinished}, this, instantChange, false, 688, new Class[]{Long.TYPE}, Void.TYPE);
                    if (proxy.handled) {
                        return;
                    }
                    // Each tick sends a new query; a final status arrives through onOrderStatus,
                    // whose finish cancels this timer.
                    orderQuery.queryOrder();
                }

                @Override
                public void onFinish() {
                    DispatchResult proxy = PatchDispatcher.dispatch(new Object[]{}, this, instantChange, false, 689, new Class[]{}, Void.TYPE);
                    if (proxy.handled) {
                        return;
                    }
                    // payType must not be null here because equals is called on it; unknown types
                    // fall to the last branch.
                    if (payType.equals("WXMWEB")) {
                        PayUtil.getInstance().report(174);
                    } else if (payType.equals("WXNATIVE")) {
                        PayUtil.getInstance().report(178);
                    } else if (payType.equals("ALIPAY")) {
                        PayUtil.getInstance().report(170);
                    } else if (payType.equals("PAYECO")) {
                        PayUtil.getInstance().report(188);
                    } else if (payType.equals("SZFPAY")) {
                        PayUtil.getInstance().report(192);
                    } else {
                        PayUtil.getInstance().report(182);
                    }
                    // Whatever the pay type, the caller receives 185 after the report.
                    finishWithCode(185);
                }
            };
            countDownTimer.start();
        }
    }

    /**
     * Releases the query, closes the dialog and cancels the timer before calling back, so no
     * further tick starts a query. The six codes 169, 181, 177, 173, 187 and 191 count as success
     * and pass purchase.getPayResult() to onSuccess. Any other code goes to onResult with its text
     * from ErrorMessages.MESSAGES; for example, 3060 is sent with the message stored for 3060.
     */
    public void finishWithCode(int resultCode) {
        DispatchResult proxy = PatchDispatcher.dispatch(new Object[]{resultCode}, this, instantChange, false, 684, new Class[]{Integer.TYPE}, Void.TYPE);
        if (proxy.handled) {
            return;
        }
        try {
            orderQuery.release();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }

            PayResultCallback callback = CallModel.getCallback(callKey);
            if (resultCode == 169
                    || resultCode == 181
                    || resultCode == 177
                    || resultCode == 173
                    || resultCode == 187
                    || resultCode == 191) {
                callback.onSuccess(purchase.getPayResult());
            } else {
                callback.onResult(resultCode, ErrorMessages.MESSAGES.get(resultCode));
            }
            getActivity().finish();
            // Passing 0 for both animations closes the activity with no transition.
            getActivity().overridePendingTransition(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does the same cleanup as finishWithCode, but hands result and orderIdStr straight to
     * onResult with no success check; onOrderStatus uses it for codes 195 and 196.
     */
    public void finishWithResult(int result, String orderIdStr) {
        DispatchResult proxy = PatchDispatcher.dispatch(new Object[]{result, orderIdStr}, this, instantChange, false, 685, new Class[]{Integer.TYPE, String.class}, Void.TYPE);
        if (proxy.handled) {
            return;
        }
        try {
            orderQuery.release();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }

            CallModel.getCallback(callKey).onResult(result, orderIdStr);
            getActivity().finish();
            getActivity().overridePendingTransition(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        if (PatchDispatcher.dispatch(new Object[]{}, this, instantChange, false, 1690, new Class[]{}, Void.TYPE).handled) {
            return;
        }
        super.onDestroy();
        // A timer left running would keep polling and later finish this detached fragment.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        DispatchResult proxy = PatchDispatcher.dispatch(new Object[]{outState}, this, instantChange, false, 686, new Class[]{Bundle.class}, Void.TYPE);
        if (proxy.handled) {
            return;
        }
        super.onSaveInstanceState(outState);
        // Saved under "_bundle", the key onCreate reads from savedInstanceState when the fragment
        // is recreated.
        outState.putBundle("_bundle", args);
    }
}
