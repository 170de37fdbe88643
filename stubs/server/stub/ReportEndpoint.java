/*
 * Stand-in for the statistics report server: https POST of a gzip-compressed url-encoded form.
 * 200 when the form holds an eventId, 400 when the body can't be read as one.
 */
package stub;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public final class ReportEndpoint {
    public static final String HOST = "report.example";
    public static final String PATH = "/stat/report";

    public static void install(StubServer s) {
        s.route("POST", HOST, PATH, r -> {
            Map<String, String> form;
            try {
                form = form(r);
            } catch (Exception e) {
                return StubServer.Response.text(400, "unreadable body: " + e);
            }
            String id = form.get("eventId");
            return id == null || id.isEmpty() ? StubServer.Response.text(400, "no eventId")
                    : StubServer.Response.ok("{\"eventId\":\"" + id + "\",\"fields\":" + form.size() + "}");
        });
    }

    /** The report form of a request: the body gunzipped when so encoded, then url-decoded. */
    public static Map<String, String> form(StubServer.Request r) throws Exception {
        byte[] body = r.body;
        if ("gzip".equalsIgnoreCase(r.headers.get("content-encoding"))) {
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                body = in.readAllBytes();
            }
        }
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                throw new IllegalArgumentException("not a form pair: " + pair);
            }
            form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }
}
