/*
 * A client for one URL. Callers add string parameters, then execute sends a GET with the sorted,
 * encoded parameters as the query string and returns the response text, or null on failure.
 * executeWith sends its body as a POST only when GET mode is off; in GET mode the body is ignored.
 * responseCode keeps the last HTTP status, or -1 when the attempt threw, and executeWith reads it
 * to decide whether to retry. downloadFile saves the body of the bare URL to a file. Parameters,
 * status and retry count stay on the instance between calls.
 */
package com.xiaomi.gamecenter.sdk.support;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class HttpRequest {
    /**
     * ConcurrentHashMap rejects null values, and addParams avoids them by skipping empty entries.
     */
    private ConcurrentMap<String, String> params;
    private boolean useGet;
    public String url;
    protected int responseCode;
    private boolean retryEnabled;
    /**
     * Counts retries for the life of the instance and is never reset, so at most three retries
     * happen in total across all executeWith calls.
     */
    private int retryCount;

    /**
     * Throws RuntimeException for a null or empty URL. The request starts in GET mode with retries
     * off.
     */
    public HttpRequest(String url) {
        this.params = new ConcurrentHashMap<>();
        this.useGet = true;
        this.retryEnabled = false;
        if (TextUtils.isEmpty(url)) {
            throw new RuntimeException("Connection URL is Empty!!!!!!");
        } else {
            this.url = url;
        }
    }

    /**
     * Only GET gets the query string; for POST the stored parameters are not sent. Both methods
     * use 10-second timeouts and ask the server to close the connection.
     */
    private HttpURLConnection createConnection(String method) throws IOException {
        String requestUrl = this.url;
        if (TextUtils.equals("GET", method) && this.params.size() > 0) {
            requestUrl = this.url + "?" + this.buildQuery();
        }

        HttpURLConnection conn = (HttpURLConnection) (new URL(requestUrl)).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setRequestProperty("Connection", "close");
        return conn;
    }

    /**
     * Entries whose value is null or empty are dropped. Each stored pair is logged through logger,
     * which must be non-null whenever at least one entry is stored.
     */
    public void addParams(HashMap<String, String> params, PatchListener logger) {
        if (params != null && params.size() != 0) {
            Iterator<String> iterator = params.keySet().iterator();

            while (iterator.hasNext()) {
                String key = iterator.next();
                if (!TextUtils.isEmpty(params.get(key))) {
                    String value = params.get(key);
                    this.params.put(key, value);
                    logger.logEvent("MiPatchManager", "add param: " + key + "-" + value);
                }
            }
        }

    }

    public String execute() {
        return this.executeWith(null);
    }

    /**
     * Retries through recursion only when the previous attempt threw (responseCode -1) and retries
     * are enabled. A non-200 status returns null at once.
     */
    public String executeWith(String postBody) {
        String content;
        if (this.useGet) {
            content = this.doGet();
        } else {
            content = this.doPost(postBody);
        }

        if (this.responseCode == -1) {
            if (!this.retryEnabled) {
                return content;
            }

            if (this.retryCount < 3) {
                ++this.retryCount;
                return this.executeWith(postBody);
            }
        }

        return content;
    }

    /**
     * Keys are sorted with the default locale's Collator and only the values are URL-encoded, so
     * {b=2, a=x y} gives a=x+y&b=2. The trailing ampersand is removed.
     */
    public String buildQuery() {
        if (this.params != null && this.params.size() != 0) {
            StringBuilder sb = new StringBuilder();
            Set<String> keys = this.params.keySet();
            ArrayList<String> arrayList = new ArrayList<>(keys);
            Collections.sort(arrayList, Collator.getInstance());
            Iterator<String> iterator = arrayList.iterator();

            while (iterator.hasNext()) {
                String k = iterator.next();
                sb.append(k);
                sb.append("=");

                try {
                    sb.append(URLEncoder.encode(this.params.get(k), "UTF-8"));
                } catch (Exception e) {
                    sb.append("");
                }

                sb.append("&");
            }

            int len = sb.length();
            if (len > 1) {
                sb = sb.deleteCharAt(len - 1);
                return sb.toString();
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Returns null with responseCode set to the status for a non-200 reply, or with -1 when
     * anything throws. Lines are joined without separators.
     */
    private String doGet() {
        InputStream input = null;

        try {
            HttpURLConnection conn = this.createConnection("GET");
            this.responseCode = conn.getResponseCode();
            if (this.responseCode != HttpURLConnection.HTTP_OK) {
                return null;
            } else {
                StringBuilder sb = new StringBuilder();
                input = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));

                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                reader.close();
                return sb.toString();
            }
        } catch (Throwable e) {
            this.responseCode = -1;
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }

        }

        return null;
    }

    private String doPost(String postBody) {
        InputStream input = null;

        try {
            // A null or empty body sends no output at all. Otherwise setFixedLengthStreamingMode
            // must run before getOutputStream opens the stream.
            byte[] postBytes = null;
            if (!TextUtils.isEmpty(postBody)) {
                postBytes = postBody.getBytes("UTF-8");
            }

            HttpURLConnection conn = this.createConnection("POST");
            if (postBytes != null) {
                conn.setFixedLengthStreamingMode(postBytes.length);
                conn.setDoOutput(true);
                BufferedOutputStream os = new BufferedOutputStream(conn.getOutputStream());
                try {
                    os.write(postBytes);
                    os.flush();
                } finally {
                    os.close();
                }
            }

            conn.connect();
            this.responseCode = conn.getResponseCode();
            if (this.responseCode != HttpURLConnection.HTTP_OK) {
                return null;
            } else {
                StringBuilder sb = new StringBuilder();
                input = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));

                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                reader.close();
                return sb.toString();
            }
        } catch (Throwable e) {
            this.responseCode = -1;
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }

        }

        return null;
    }

    /**
     * Writes the body to the file only on a 200 reply, replacing the file's contents, and returns
     * the HTTP status, or -1 if anything threw.
     */
    public int downloadFile(File file) {
        Log.e("Robust", "Connection requestFile url=" + this.url);
        BufferedInputStream bis = null;
        FileOutputStream fos = null;

        try {
            HttpURLConnection conn = (HttpURLConnection) (new URL(this.url)).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.connect();
            this.responseCode = conn.getResponseCode();
            if (this.responseCode != HttpURLConnection.HTTP_OK) {
                return this.responseCode;
            }

            fos = new FileOutputStream(file);
            bis = new BufferedInputStream(conn.getInputStream());
            InputStream is = conn.getInputStream();
            byte[] buffer = new byte[1024];

            int len;
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }

            is.close();
            fos.close();
        } catch (Throwable e) {
            this.responseCode = -1;
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }

                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ignored) {
            }

        }

        return this.responseCode;
    }
}
