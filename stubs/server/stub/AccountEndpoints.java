package stub;

import com.xiaomi.gamecenter.sdk.reqs.AppConstants;
import com.xiaomi.gamecenter.sdk.utils.CipherUtils;
import com.xiaomi.gamecenter.sdk.utils.SignUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Account-area endpoints: account init, role-info upload, VIP and level info,
 * float menu list and crash notice. Release-mode hosts only. Every answer is computed from the
 * request.
 */
public final class AccountEndpoints {
    /** Users a test registered: fuid -> token. A registered fuid is served only with its token. */
    private static final Map<String, String> users = new ConcurrentHashMap<>();

    private AccountEndpoints() {
    }

    public static void registerUser(String fuid, String token) {
        users.put(fuid, token);
    }

    public static void install(StubServer s) {
        s.route("POST", "account.example", "/migc-sdk-init/accountInit", AccountEndpoints::accountInit);
        s.route("POST", "account.example", "/migc-sdk-account/role-info/upload", AccountEndpoints::roleUpload);
        s.route("GET", "api.example", "/gamevip/api/sdk/user/vip", r -> userInfo(r, "vip"));
        s.route("GET", "api.example", "/migcvip/api/sdk/user/level", r -> userInfo(r, "level"));
        s.route("GET", "menu-api.example", "/knights/contentapi/setting/sdk/menu/list", AccountEndpoints::menuList);
        s.route("GET", "crash-notice.example", "/gamesdk/notice/crash", AccountEndpoints::crashNotice);
    }

    /** Base64 text -> XOR with the key -> UTF-8 text, as the SDK builds its "p" field. */
    public static String decodeP(String p, String key) {
        byte[] raw = Base64.getDecoder().decode(p);
        return new String(CipherUtils.decrypt(raw, key.getBytes()), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parsePlain(String text) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                m.put(pair.substring(0, i), pair.substring(i + 1));
            }
        }
        return m;
    }

    private static StubServer.Response accountInit(StubServer.Request r) throws Exception {
        Map<String, String> form = r.form();
        String p = form.get("p");
        Map<String, String> params;
        try {
            params = parsePlain(decodeP(p, AppConstants.REQUEST_KEY));
        } catch (RuntimeException e) {
            return StubServer.Response.text(400, "undecodable p");
        }
        String appId = params.get("devAppId");
        String appKey = params.get("appKey");
        if (appId == null || !appId.equals(form.get("devAppId")) || appKey == null) {
            return StubServer.Response.text(400, "devAppId mismatch");
        }
        String expected = SignUtils.sign(p.getBytes(StandardCharsets.UTF_8), appKey);
        if (!expected.equals(form.get("sign"))) {
            return StubServer.Response.text(403, "bad sign");
        }
        JSONObject answer = new JSONObject()
                .put("retCode", 200)
                .put("devAppId", appId)
                .put("packageName", params.get("packageName"))
                .put("channel", params.get("channel"))
                .put("firstChannel", params.get("firstChannel"));
        byte[] enc = CipherUtils.encrypt(answer.toString(), AppConstants.REQUEST_KEY.getBytes());
        return StubServer.Response.of(200, "text/plain", Base64.getEncoder().encode(enc));
    }

    private static StubServer.Response roleUpload(StubServer.Request r) {
        JSONObject role;
        try {
            role = new JSONObject(decodeP(r.form().get("p"), "REPLACE_WITH_KEY"));
        } catch (Exception e) {
            return StubServer.Response.ok("{\"code\":400,\"msg\":\"undecodable\"}");
        }
        boolean ok = !role.optString("fuid").isEmpty() && !role.optString("token").isEmpty();
        return StubServer.Response.ok("{\"code\":" + (ok ? 200 : 401) + "}");
    }

    private static StubServer.Response userInfo(StubServer.Request r, String kind) throws Exception {
        String fuid = r.query().get("fuid");
        String token = r.query().get("token");
        boolean known = fuid != null && !fuid.isEmpty() && token != null && !token.isEmpty()
                && (!users.containsKey(fuid) || users.get(fuid).equals(token));
        JSONObject answer = new JSONObject().put("code", known ? 200 : 401);
        if (known) {
            answer.put("data", new JSONObject().put("fuid", fuid).put("kind", kind));
        }
        return StubServer.Response.ok(answer.toString());
    }

    private static StubServer.Response menuList(StubServer.Request r) throws Exception {
        String appId = r.query().get("devAppId");
        boolean ok = appId != null && appId.matches("\\d+");
        JSONObject answer = new JSONObject().put("errCode", ok ? 200 : 400).put("devAppId", appId);
        if (ok) {
            answer.put("sdkVersion", r.query().get("sdkVersion"))
                    .put("menuList", new JSONArray().put(new JSONObject().put("name", "menu_" + appId)));
        }
        return StubServer.Response.ok(answer.toString());
    }

    private static StubServer.Response crashNotice(StubServer.Request r) throws Exception {
        String appId = r.query().get("devAppId");
        if (appId == null || appId.isEmpty() || "null".equals(appId)) {
            return StubServer.Response.text(400, "no devAppId");
        }
        JSONObject answer = new JSONObject()
                .put("retCode", 200)
                .put("title", "Notice for " + appId)
                .put("content", "sdkVersion=" + r.query().get("sdkVersion") + " sdkType=" + r.query().get("sdkType"))
                .put("url", "https://crash-notice.example/detail?devAppId=" + appId);
        return StubServer.Response.ok(answer.toString());
    }
}
