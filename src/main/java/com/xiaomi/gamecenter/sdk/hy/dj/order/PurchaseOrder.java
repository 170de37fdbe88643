/*
 * Drives one order query in two stages over HTTP GET. requestPayInfo fetches the order's
 * transaction data on DialogUtils' executor and hands it to handlePayInfo on the main thread. That
 * step either reports failure, reports an already paid order, or starts the listener's countdown
 * and makes the first receipt-status query. Each request is signed with the app key from SdkCore,
 * and answers reach the listener only while one is set.
 */
package com.xiaomi.gamecenter.sdk.hy.dj.order;

import android.app.Activity;
import android.text.TextUtils;

import com.xiaomi.gamecenter.sdk.hy.dj.SdkCore;
import com.xiaomi.gamecenter.sdk.hy.dj.api.OrderApi;
import com.xiaomi.gamecenter.sdk.hy.dj.codec.Base64Codec;
import com.xiaomi.gamecenter.sdk.hy.dj.codec.Md5Util;
import com.xiaomi.gamecenter.sdk.hy.dj.codec.QueryString;
import com.xiaomi.gamecenter.sdk.hy.dj.model.AppInfo;
import com.xiaomi.gamecenter.sdk.hy.dj.purchase.Purchase;
import com.xiaomi.gamecenter.sdk.log.Logger;
import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.HttpRequest;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;
import com.xiaomi.gamecenter.sdk.threads.TaskExecutors;
import com.xiaomi.gamecenter.sdk.utils.DialogUtils;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Queries one order: first its transaction data (pay type), then its receipt status. Network calls
 * run on DialogUtils' executor; listener calls arrive on the main thread.
 */
public class PurchaseOrder {
    public static Invoker instantChange;
    /** How long the status is polled, and how often. */
    private static final long QUERY_TIMEOUT_MS = 30000L;
    private static final long QUERY_INTERVAL_MS = 3000L;
    private final Purchase purchase;
    private final TaskExecutors.MainThreadExecutor mainThread = new TaskExecutors.MainThreadExecutor();
    private volatile OrderListener listener;
    /**
     * Set by requestPayInfo and reused by every later queryOrder.
     */
    private String orderId;

    public PurchaseOrder(Activity activity, AppInfo appInfo, Purchase purchase) {
        this.purchase = purchase;
    }

    public void setListener(OrderListener listener) {
        this.listener = listener;
    }

    /**
     * Drops the listener, so no answer still in flight is delivered.
     */
    public void release() {
        this.listener = null;
    }

    public void requestPayInfo(final String orderId) {
        if (PatchDispatcher.dispatch(new Object[]{orderId}, this, instantChange, false, 710, new Class[]{String.class}, Void.TYPE).handled) {
            return;
        }
        this.orderId = orderId;
        // Only the network call runs off the main thread; its result is moved back, so
        // handlePayInfo and the listener run on the main thread.
        DialogUtils.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final JSONObject answer = request(OrderApi.getTransactionDataUrl(), orderId);
                mainThread.execute(new Runnable() {
                    @Override
                    public void run() {
                        handlePayInfo(answer);
                    }
                });
            }
        });
    }

    private void handlePayInfo(JSONObject answer) {
        if (PatchDispatcher.dispatch(new Object[]{answer}, this, instantChange, false, 711, new Class[]{JSONObject.class}, Void.TYPE).handled) {
            return;
        }
        // Read once into a local, so a release between the check and the calls below cannot leave
        // a null listener to call.
        OrderListener l = listener;
        if (l == null) {
            return;
        }
        // A null answer from a failed request reads as an empty pay type, so it ends in onFailure
        // and the null never reaches optBoolean below.
        String payType = answer == null ? "" : answer.optString("payType");
        if (TextUtils.isEmpty(payType)) {
            l.onFailure();
            return;
        }
        // An order already paid skips polling: its transdata becomes the purchase's pay result and
        // the listener gets the paid code instead of a countdown.
        if (answer.optBoolean("paid")) {
            purchase.setPayResult(answer.optString("transdata"));
            l.onError(paidCode(payType));
            return;
        }
        // Only the first poll is made here; queryOrder schedules no repeat of its own.
        l.startCountdown(payType, QUERY_TIMEOUT_MS, QUERY_INTERVAL_MS);
        queryOrder();
    }

    /**
     * The "already paid" code of a pay type; each is one below the type's timeout report code.
     */
    private static int paidCode(String payType) {
        // e.g. "WXMWEB" gives 173; any type not listed gives 181.
        switch (payType) {
            case "ALIPAY":
                return 169;
            case "WXMWEB":
                return 173;
            case "WXNATIVE":
                return 177;
            case "PAYECO":
                return 187;
            case "SZFPAY":
                return 191;
            default:
                return 181;
        }
    }

    public void queryOrder() {
        if (PatchDispatcher.dispatch(new Object[0], this, instantChange, false, 712, new Class[0], Void.TYPE).handled) {
            return;
        }
        // Copied before the task is queued, so the request uses the id current at call time.
        final String id = orderId;
        DialogUtils.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final JSONObject answer = request(OrderApi.getReceiptStatusUrl(), id);
                if (answer == null) {
                    // The next poll or the countdown decides.
                    return;
                }
                mainThread.execute(new Runnable() {
                    @Override
                    public void run() {
                        OrderListener l = listener;
                        if (l != null) {
                            // A missing orderStatus arrives as -1, and a missing transdata or
                            // signature as an empty string.
                            l.onOrderStatus(answer.optInt("orderStatus", -1), answer.optString("transdata"), answer.optString("signature"));
                        }
                    }
                });
            }
        });
    }

    /**
     * GETs url with appId, orderId and their sign; returns the JSON answer or null.
     */
    private JSONObject request(String url, String id) {
        DispatchResult r = PatchDispatcher.dispatch(new Object[]{url, id}, this, instantChange, false, 713, new Class[]{String.class, String.class}, JSONObject.class);
        if (r.handled) {
            return (JSONObject) r.result;
        }
        try {
            Map<String, String> params = new HashMap<>();
            params.put("appId", SdkCore.getAppId());
            params.put("orderId", id);
            String query = QueryString.buildQuery(params);
            // The sign is the MD5 of the exact query text with the app key appended, then
            // Base64-encoded; the key itself is never sent. It is URL-encoded because Base64
            // output can hold '+', '/' and '='.
            String sign = Base64Codec.encode(Md5Util.md5((query + SdkCore.getAppKey()).getBytes(StandardCharsets.UTF_8)));
            String body = new HttpRequest(url + "?" + query + "&sign=" + URLEncoder.encode(sign, "UTF-8")).execute();
            // A null or empty body gives null; a body that is not a JSON object throws and is
            // caught below, which also gives null.
            return TextUtils.isEmpty(body) ? null : new JSONObject(body);
        } catch (Exception e) {
            Logger.error("hydj", "order request failed: " + e);
            return null;
        }
    }
}
