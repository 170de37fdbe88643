/*
 * Stand-in for the real-name server and the order (billing) server.
 * Real-name: the verdict is computed from devAppId/fuid/session against users a test registered.
 * Orders: the transaction data gives the order's pay type; the receipt status is unpaid unless a test
 * marked the order paid. Requests must carry the sign PurchaseOrder computes with the app key.
 */
package stub;

import com.xiaomi.gamecenter.sdk.hy.dj.SdkCore;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class VerifyOrderEndpoints {
    private static final Map<String, String[]> users = new ConcurrentHashMap<>(); // fuid -> {session, adult}
    private static final Set<String> realNameOff = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> orders = new ConcurrentHashMap<>(); // orderId -> payType
    private static final Set<String> paid = ConcurrentHashMap.newKeySet();

    /** A user the account side signed in: the fuid, the session issued to it, and whether it is adult. */
    public static void setUser(String fuid, String session, boolean adult) {
        users.put(fuid, new String[]{session, String.valueOf(adult)});
    }

    /** Real-name checks are switched off for this app (answer 406). */
    public static void setRealNameOff(String devAppId) {
        realNameOff.add(devAppId);
    }

    public static void addOrder(String orderId, String payType) {
        orders.put(orderId, payType);
    }

    public static void markPaid(String orderId) {
        paid.add(orderId);
    }

    public static void reset() {
        users.clear();
        realNameOff.clear();
        orders.clear();
        paid.clear();
    }

    public static void install(StubServer s) {
        for (String host : new String[]{"anti-addiction.example", "anti-addiction-staging.example"}) {
            s.route("GET", host, "/anti-addiction/nameVerify", VerifyOrderEndpoints::nameVerify);
        }
        for (String host : new String[]{"api.example", "staging.api.example"}) {
            s.route("GET", host, "/order-manager/order/v3/getTransactionData", r -> order(r, false));
            s.route("GET", host, "/order-manager/order/v3/queryReceiptStatus", r -> order(r, true));
        }
    }

    private static StubServer.Response nameVerify(StubServer.Request r) {
        Map<String, String> q = r.query();
        String fuid = q.get("fuid");
        if (realNameOff.contains(String.valueOf(q.get("devAppId")))) {
            return StubServer.Response.ok("{\"errorCode\":406}");
        }
        String[] user = fuid == null ? null : users.get(fuid);
        if (user == null) {
            return StubServer.Response.ok("{\"errorCode\":404}");
        }
        if (!user[0].equals(q.get("session"))) {
            return StubServer.Response.ok("{\"errorCode\":401}");
        }
        boolean adult = Boolean.parseBoolean(user[1]);
        return StubServer.Response.ok("{\"errorCode\":" + (adult ? 200 : 407) + ",\"isAdult\":" + adult
                + ",\"pi\":\"" + md5Url("pi" + fuid) + "\"}");
    }

    private static StubServer.Response order(StubServer.Request r, boolean receipt) {
        Map<String, String> q = r.query();
        String appId = q.get("appId");
        String orderId = q.get("orderId");
        String expected = md5Url("appId=" + appId + "&orderId=" + orderId + SdkCore.getAppKey());
        if (!expected.equals(q.get("sign"))) {
            return StubServer.Response.text(403, "bad sign");
        }
        String payType = orders.get(orderId);
        if (payType == null) {
            return StubServer.Response.ok("{\"errcode\":404}");
        }
        boolean isPaid = paid.contains(orderId);
        String transdata = "appId=" + appId + "&orderId=" + orderId + "&payType=" + payType;
        if (!receipt) {
            return StubServer.Response.ok("{\"payType\":\"" + payType + "\",\"paid\":" + isPaid
                    + (isPaid ? ",\"transdata\":\"" + transdata + "\"" : "") + "}");
        }
        return StubServer.Response.ok(isPaid
                ? "{\"orderStatus\":4012,\"transdata\":\"" + transdata + "\",\"signature\":\"" + md5Url(transdata) + "\"}"
                : "{\"orderStatus\":4011}");
    }

    /** Base64 (URL-safe, '.' padding) of the MD5 of text: the hy.dj codec's form. */
    public static String md5Url(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().encodeToString(d).replace('=', '.');
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
