/*
 * Stand-in for the hot-patch config server: answers the patch-info GET of PatchManager and serves the
 * patch bytes it names. The answer is computed from the request: the sign is checked with the same
 * placeholder key the client uses, targetVersion and strategyId come from versionCode, and md5 is the md5
 * of the bytes served for that request.
 */
package stub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HotfixEndpoint {
    public static final String PATH = "/sdkservice/api/sdkconfig/hot/fix/package";

    /** What the next answers hold: a patch, or one of the mistakes the client checks. */
    public enum Answer { PATCH, WRONG_MD5, OTHER_VERSION, NO_PATCH, ERROR, PATH_IN_MD5 }

    private static volatile Answer answer = Answer.PATCH;
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public static void answer(Answer a) {
        answer = a;
    }

    public static void install(StubServer s) {
        StubServer.Handler info = r -> info(s, r);
        s.route("GET", "hotfix-staging.example", PATH, info);
        s.route("GET", "hotfix-prod.example", PATH, info);
        s.route("GET", null, "/hotfix/download", r -> {
            byte[] b = files.get(r.query().getOrDefault("f", ""));
            return b == null ? StubServer.Response.text(404, "no such patch") : StubServer.Response.of(200, "application/octet-stream", b);
        });
    }

    private static StubServer.Response info(StubServer s, StubServer.Request r) throws Exception {
        Map<String, String> q = r.query();
        String appId = q.get("appId"), version = q.get("versionCode"), ts = q.get("timeStamp");
        if (appId == null || version == null || ts == null) {
            return StubServer.Response.text(400, "appId, versionCode and timeStamp are required");
        }
        String sign = md5Hex(("appId=" + appId + "&&timeStamp=" + ts + "&&key=SIGN_KEY_PLACEHOLDER").toLowerCase(Locale.ROOT)
                .getBytes(StandardCharsets.UTF_8));
        if (!sign.equals(q.get("sign"))) {
            return StubServer.Response.text(403, "bad sign");
        }
        Answer a = answer;
        if (a == Answer.ERROR) {
            return StubServer.Response.text(500, "patch service unavailable");
        }
        if (a == Answer.NO_PATCH) {
            return StubServer.Response.ok("{}");
        }
        byte[] bytes = ("patch for " + appId + " version " + version).getBytes(StandardCharsets.UTF_8);
        String md5 = md5Hex(bytes);
        files.put(md5, bytes);
        String name = a == Answer.WRONG_MD5 ? md5Hex(md5.getBytes(StandardCharsets.UTF_8)) : a == Answer.PATH_IN_MD5 ? "../" + md5 : md5;
        String target = a == Answer.OTHER_VERSION ? version + "0" : version;
        return StubServer.Response.ok("{\"fixPackageUrl\":\"" + s.baseUrl() + "/hotfix/download?f=" + md5 + "\",\"md5\":\"" + name
                + "\",\"patchClassFullName\":\"" + appId + ".patch\",\"targetVersion\":\"" + target
                + "\",\"strategyId\":" + Integer.parseInt(version) + "}");
    }

    static String md5Hex(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
