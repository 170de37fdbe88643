/*
 * Stand-in for the maker's servers, which can't be had here: one small HTTP server on loopback.
 * When started it points the JVM's http and https proxy settings at itself, so the SDK's own URLs
 * (http://x.example, https://x.example) reach it unchanged: plain http arrives as proxy requests,
 * https arrives as CONNECT host:443 and is tunnelled to the stub's own TLS endpoint (certificate made by
 * keytool at build time, trusted by the test JVM). Each endpoint computes its answer from the request.
 */
package stub;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    public interface Handler {
        Response handle(Request r) throws Exception;
    }

    public static final class Request {
        public final String method, host, path, rawQuery;
        public final Map<String, String> headers;
        public final byte[] body;

        Request(String method, String host, String path, String rawQuery, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.rawQuery = rawQuery;
            this.headers = headers;
            this.body = body;
        }

        public Map<String, String> query() {
            return parseForm(rawQuery);
        }

        public Map<String, String> form() {
            return parseForm(bodyText());
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    public static final class Response {
        final int status;
        final String contentType;
        final byte[] body;

        private Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body == null ? new byte[0] : body;
        }

        public static Response ok(String json) {
            return of(200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
        }

        public static Response of(int status, String contentType, byte[] body) {
            return new Response(status, contentType, body);
        }

        public static Response text(int status, String text) {
            return of(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static StubServer instance;

    private final Map<String, Handler> routes = new HashMap<>();
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private final ServerSocket plain;
    private final ServerSocket tls;

    private StubServer() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        plain = new ServerSocket(0, 50, loopback);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pass = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-tls.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        tls = ctx.getServerSocketFactory().createServerSocket(0, 50, loopback);
        accept(plain, false);
        accept(tls, true);
    }

    /** Starts the stub once, installs every endpoint and points the proxy settings at it. */
    public static synchronized StubServer start() {
        if (instance == null) {
            try {
                instance = new StubServer();
            } catch (Exception e) {
                throw new IllegalStateException("stub server did not start", e);
            }
            HotfixEndpoint.install(instance);
            ReportEndpoint.install(instance);
            AntiEndpoint.install(instance);
            AccountEndpoints.install(instance);
            VerifyOrderEndpoints.install(instance);
            ImageEndpoint.install(instance);
        }
        String port = String.valueOf(instance.port());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        return instance;
    }

    public int port() {
        return plain.getLocalPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public synchronized void route(String method, String host, String path, Handler h) {
        routes.put(method + " " + host + " " + path, h);
    }

    public List<Request> requests() {
        return requests;
    }

    private void accept(ServerSocket server, boolean secure) {
        workers.execute(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    workers.execute(() -> serve(s, secure));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private void serve(Socket s, boolean secure) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            String[] line = readLine(in).split(" ");
            Map<String, String> headers = new LinkedHashMap<>();
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                int c = h.indexOf(':');
                if (c > 0) {
                    headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
                }
            }
            if (!secure && "CONNECT".equals(line[0])) {
                tunnel(socket);
                return;
            }
            String target = line[1];
            String host = headers.getOrDefault("host", "");
            if (target.startsWith("http://")) {
                int slash = target.indexOf('/', 7);
                host = slash < 0 ? target.substring(7) : target.substring(7, slash);
                target = slash < 0 ? "/" : target.substring(slash);
            }
            int colon = host.lastIndexOf(':');
            if (colon > 0) {
                host = host.substring(0, colon);
            }
            int q = target.indexOf('?');
            Request req = new Request(line[0], host, q < 0 ? target : target.substring(0, q),
                    q < 0 ? "" : target.substring(q + 1), headers, readBody(in, headers));
            requests.add(req);
            write(socket.getOutputStream(), dispatch(req));
        } catch (Exception ignored) {
            // the client went away
        }
    }

    private Response dispatch(Request req) {
        Handler h;
        synchronized (this) {
            h = routes.get(req.method + " " + req.host + " " + req.path);
            if (h == null) {
                h = routes.get(req.method + " null " + req.path);
            }
        }
        if (h == null) {
            return Response.text(404, "no route " + req.method + " " + req.host + req.path);
        }
        try {
            return h.handle(req);
        } catch (Exception e) {
            return Response.text(500, String.valueOf(e));
        }
    }

    /** Answers CONNECT and joins the client to the stub's own TLS endpoint. */
    private void tunnel(Socket client) throws IOException {
        OutputStream out = client.getOutputStream();
        out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        try (Socket upstream = new Socket(InetAddress.getByName("127.0.0.1"), tls.getLocalPort())) {
            workers.execute(() -> pump(client, upstream));
            pump(upstream, client);
        }
    }

    private static void pump(Socket from, Socket to) {
        byte[] buf = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
            // either side closed
        }
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            for (int size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); size > 0;
                 size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) {
                body.write(in.readNBytes(size));
                readLine(in);
            }
            readLine(in);
        } else if (headers.containsKey("content-length")) {
            body.write(in.readNBytes(Integer.parseInt(headers.get("content-length"))));
        }
        return body.toByteArray();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    private static void write(OutputStream out, Response r) throws IOException {
        String head = "HTTP/1.1 " + r.status + " Stub\r\nContent-Type: " + r.contentType + "\r\nContent-Length: "
                + r.body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(r.body);
        out.flush();
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }
}
