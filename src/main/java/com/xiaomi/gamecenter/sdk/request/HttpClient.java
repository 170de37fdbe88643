/*
 * Sends a QHttpRequest over one HttpURLConnection and packs the status and body bytes into an
 * HttpResponse. Any IOException gives null, so callers must tell null (no answer at all) apart
 * from a response carrying an error status. The connection is disconnected on every path through
 * the finally block.
 */
package com.xiaomi.gamecenter.sdk.request;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import com.xiaomi.gamecenter.sdk.utils.StreamUtils;

/** Runs one request over HttpURLConnection; null when the connection fails. */
public class HttpClient {
    /**
     * Used for both connect and read, so a stalled server can hold the call for up to about 15
     * seconds in each phase.
     */
    private static final int TIMEOUT_MS = 15000;

    public HttpResponse execute(QHttpRequest request, boolean flag) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod(request.getMethod().name());
            if (request.getHeaders() != null) {
                for (Map.Entry<String, String> h : request.getHeaders().entrySet()) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            if (request.getMethod() == QHttpRequest.RequestMethod.POST && request.getBody() != null) {
                conn.setDoOutput(true);
                // Set after the caller's headers, so it replaces any Content-Type they gave. A GET
                // or a null body sends no body at all.
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(request.getBody());
                out.close();
            }
            int status = conn.getResponseCode();
            // A status of 400 or above is read from the error stream, which may be null; in that
            // case the response has the status and a null body.
            InputStream in = status >= HttpURLConnection.HTTP_BAD_REQUEST ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) {
                return new HttpResponse(status, null);
            }
            try {
                return new HttpResponse(status, StreamUtils.readBytes(in));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

}
