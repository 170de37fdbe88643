/*
 * Supplies the two order-manager endpoint addresses, one for fetching transaction data and one for
 * checking a receipt's status. Each getter first hands its call to PatchDispatcher.dispatch with
 * the static invoker, and returns that result if it is marked handled. Otherwise it returns the
 * staging or the production address, as chosen by LogConfig.isStaging().
 */
package com.xiaomi.gamecenter.sdk.hy.dj.api;

import com.xiaomi.gamecenter.sdk.log.LogConfig;
import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

public final class OrderApi {
    /**
     * The shown code only reads this field, passing it to each dispatch call.
     */
    public static Invoker invoker;

    /**
     * 获取订单信息接口
     */
    public static String getTransactionDataUrl() {
        DispatchResult proxy = PatchDispatcher.dispatch(new Object[]{}, null, invoker, true, 677, new Class[]{}, String.class);
        if (proxy.handled) {
            return (String) proxy.result;
        }
        // Outside staging the HTTPS address is returned; the staging address uses plain HTTP.
        return LogConfig.isStaging() ? "http://staging.api.example/order-manager/order/v3/getTransactionData"
                : "https://api.example/order-manager/order/v3/getTransactionData";
    }

    /**
     * 验证订单接口
     */
    public static String getReceiptStatusUrl() {
        DispatchResult proxy = PatchDispatcher.dispatch(new Object[]{}, null, invoker, true, 678, new Class[]{}, String.class);
        if (proxy.handled) {
            return (String) proxy.result;
        }
        return LogConfig.isStaging() ? "http://staging.api.example/order-manager/order/v3/queryReceiptStatus"
                : "https://api.example/order-manager/order/v3/queryReceiptStatus";
    }

}
