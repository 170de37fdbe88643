/*
 * Stand-in for the anti-addiction time server (timeReportV2, release https and staging http hosts).
 * Body "p=" + raw JSON. Adds each report's deltaTime to the player's time of the day, kept per
 * fuid (or deviceNo when fuid is 0) | package | date, and answers from a daily allowance.
 */
package stub;

import com.xiaomi.gamecenter.sdk.utils.CipherUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class AntiEndpoint {
    public static final String PATH = "/anti-addiction/timeReportV2";
    private static final String[] SIGN_KEYS = {"YOUR_RELEASE_SIGN_KEY", "YOUR_STAGING_SIGN_KEY"};
    private static final Map<String, Long> used = new ConcurrentHashMap<>();
    private static volatile long allowanceMs = 5_400_000L;

    /** The play time each player gets per package and day. */
    public static void setAllowance(long ms) {
        allowanceMs = ms;
    }

    public static void install(StubServer s) {
        s.route("POST", null, PATH, r -> StubServer.Response.ok(answer(r.bodyText()).toString()));
    }

    static JSONObject answer(String body) throws Exception {
        JSONObject out = new JSONObject();
        JSONObject p;
        try {
            p = body.startsWith("p=") ? new JSONObject(body.substring(2)) : null;
        } catch (Exception e) {
            p = null;
        }
        String pkg = p == null ? "" : p.optString("packageName");
        long fuid = p == null ? 0 : p.optLong("fuid");
        String id = fuid != 0 ? String.valueOf(fuid) : (p == null ? "" : p.optString("deviceNo"));
        long delta = p == null ? -1 : p.optLong("deltaTime", -1);
        if (p == null || pkg.isEmpty() || id.isEmpty() || delta < 0 || !signed(p, delta, pkg, fuid)) {
            return out.put("retCode", 4001);
        }
        long total = used.merge(id + "|" + pkg + "|" + LocalDate.now(), delta, Long::sum);
        long left = Math.max(0, allowanceMs - total);
        return out.put("retCode", 0).put("limitType", left == 0 ? 1 : 0).put("leftMillis", left)
                .put("totalMillis", total + left).put("serverTimeStamp", System.currentTimeMillis());
    }

    /** sign = URL-encoded Base64 of the XOR cipher of deltaTime+packageName+fuid+clientTimeStamp. */
    private static boolean signed(JSONObject p, long delta, String pkg, long fuid) throws Exception {
        String plain = "" + delta + pkg + fuid + p.optLong("clientTimeStamp");
        for (String key : SIGN_KEYS) {
            byte[] enc = CipherUtils.encrypt(plain, key.getBytes(StandardCharsets.UTF_8));
            if (URLEncoder.encode(Base64.getEncoder().encodeToString(enc), "utf-8").equals(p.optString("sign"))) {
                return true;
            }
        }
        return false;
    }
}
