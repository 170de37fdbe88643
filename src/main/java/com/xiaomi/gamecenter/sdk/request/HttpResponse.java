/*
 * Holds one HTTP answer: the status code and the raw body bytes as read.
 */
package com.xiaomi.gamecenter.sdk.request;

public class HttpResponse {
    private final int statusCode;
    private final byte[] body;

    public HttpResponse(int statusCode, byte[] body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** Null when there is no body. */
    public byte[] getBody() {
        return body;
    }

    @Override
    public String toString() {
        // A null body and an empty one both print length 0.
        return "HttpResponse{status=" + statusCode + ", length=" + (body == null ? 0 : body.length) + "}";
    }
}
