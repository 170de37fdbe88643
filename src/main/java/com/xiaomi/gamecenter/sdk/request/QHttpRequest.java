/*
 * Fields are set once through create and the private constructor, and HttpClient reads the url,
 * method, headers and body through the getters.
 */
package com.xiaomi.gamecenter.sdk.request;

import java.util.Map;

/** One HTTP request as the callers describe it. */
public class QHttpRequest {
    public enum RequestMethod { GET, POST }

    private final String url;
    private final RequestMethod method;
    private final byte[] body;
    private final Map<String, String> headers;
    private final boolean flag;

    private QHttpRequest(String url, RequestMethod method, byte[] body, Map<String, String> headers, boolean flag) {
        this.url = url;
        this.method = method;
        this.body = body;
        this.headers = headers;
        this.flag = flag;
    }

    /**
     * The body array and headers map are stored as passed, not copied, so changing them afterwards
     * changes what this request sends.
     */
    public static QHttpRequest create(String url, RequestMethod method, byte[] body, Map<String, String> headers, boolean flag) {
        return new QHttpRequest(url, method, body, headers, flag);
    }

    public String getUrl() {
        return url;
    }

    public RequestMethod getMethod() {
        return method;
    }

    public byte[] getBody() {
        return body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
