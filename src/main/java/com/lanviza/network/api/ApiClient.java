/*
 * Turns each named server call into a background HTTP POST and hands the outcome back on the main
 * thread. Each public method builds HttpParams or a raw body and calls request, which queues a
 * Runnable on one pool shared by all clients. That Runnable opens the connection, picks one of
 * three body encodings, reads the reply and passes it with any error to deliver. deliver posts to
 * the main looper, so callbacks never run on pool threads. Only the five-argument sendEvents aims
 * at a base URL other than collector.
 */
package com.lanviza.network.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.library.http.HttpCallback;
import com.lanviza.library.http.HttpParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The client for one server base URL. Every call is an HTTP POST to {@code <base><method>} made
 * on a background thread; the callback then gets exactly one onSuccess (2xx, with the body) or
 * onFailure (never a null Throwable), and always onFinish, on the main looper.
 * Params with a file or stream part go as multipart/form-data, others as an urlencoded form;
 * upload and uploadEncrypted send their map as request headers and the bytes as the body.
 */
public class ApiClient {

    /**
     * Connect and read limits in ms. A stalled server makes getResponseCode or the read throw, and
     * that throw becomes onFailure.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /**
     * At most four threads. The unbounded queue makes further requests wait instead of being
     * rejected.
     */
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "LanviZa-http");
            // Daemon threads do not keep the process alive for pending requests.
            thread.setDaemon(true);
            return thread;
        }
    });

    static {
        // Lets even core threads end after 30 s idle, so an idle pool holds no threads.
        EXECUTOR.allowCoreThreadTimeOut(true);
    }

    /** The base URL, ending in "/". */
    public final String collector;

    /**
     * Kept as given. request adds the "/" before the method name when it is missing.
     */
    public ApiClient(String baseUrl) {
        this.collector = baseUrl;
    }

    public String getName() {
        return collector;
    }

    public void startSession(HttpParams params, HttpCallback callback) {
        request(collector, "startSession", params, null, null, callback);
    }

    public void resumeSession(HttpParams params, HttpCallback callback) {
        request(collector, "resumeSession", params, null, null, callback);
    }

    /**
     * A null version, token or payload is dropped by HttpParams.put, not sent empty.
     */
    public void sendEvents(String version, String token, String payload, HttpCallback callback) {
        sendEvents(version, token, collector, payload, callback);
    }

    /** Posts the events to {@code <collector>sendEvents} instead of this client's base URL. */
    public void sendEvents(String version, String token, String collector, String payload, HttpCallback callback) {
        HttpParams params = new HttpParams();
        params.put("version", version);
        params.put("sessionToken", token);
        params.put("events", payload);
        // base is the argument, not the field. A null collector makes request fail with an
        // IOException that reaches onFailure.
        request(collector, "sendEvents", params, null, null, callback);
    }

    public void upload(Map<String, String> headers, byte[] body, HttpCallback callback) {
        // A null body becomes an empty array, so request still takes the raw-body branch with the
        // headers and Content-Length 0.
        request(collector, "upload", null, headers, body != null ? body : new byte[0], callback);
    }

    public void uploadEncrypted(Map<String, String> headers, byte[] body, HttpCallback callback) {
        request(collector, "uploadEncrypted", null, headers, body != null ? body : new byte[0], callback);
    }

    public void uploadFile(HttpParams params, HttpCallback callback) {
        request(collector, "uploadFile", params, null, null, callback);
    }

    public void fetchDistributionStatus(HttpParams params, HttpCallback callback) {
        request(collector, "fetchDistributionStatus", params, null, null, callback);
    }

    public void sendFeedbackWithToken(HttpParams params, HttpCallback callback) {
        request(collector, "sendFeedbackWithToken", params, null, null, callback);
    }

    public void sendAnonymousFeedback(HttpParams params, HttpCallback callback) {
        request(collector, "sendAnonymousFeedback", params, null, null, callback);
    }

    public void sendFeedback(HttpParams params, HttpCallback callback) {
        request(collector, "sendFeedback", params, null, null, callback);
    }

    public void updateUserData(HttpParams params, HttpCallback callback) {
        request(collector, "updateUserData", params, null, null, callback);
    }

    public void sendAppInfo(HttpParams params, HttpCallback callback) {
        request(collector, "sendAppInfo", params, null, null, callback);
    }

    public void post(HttpParams params, HttpCallback callback) {
        request(collector, "post", params, null, null, callback);
    }

    public void send(String data, String sessionToken, HttpCallback callback) {
        HttpParams params = new HttpParams();
        params.put("data", data);
        params.put("sessionToken", sessionToken);
        request(collector, "send", params, null, null, callback);
    }

    public void send(HttpParams params, HttpCallback callback) {
        request(collector, "send", params, null, null, callback);
    }

    /**
     * Sends one POST off the caller's thread: the raw body with the headers when body or headers
     * are given, otherwise the params as a form. Every outcome reaches the callback.
     */
    private void request(final String base, final String method, final HttpParams params,
                         Map<String, String> headers, final byte[] body, final HttpCallback callback) {
        // Copied on the caller's thread, so later changes to the caller's map do not alter the
        // headers sent.
        final Map<String, String> headerCopy = headers != null ? new LinkedHashMap<String, String>(headers) : null;
        // execute can throw, for instance RejectedExecutionException. The outer catch turns that
        // into onFailure, so the callback still ends with onFinish.
        try {
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    String response = null;
                    Throwable error = null;
                    HttpURLConnection connection = null;
                    try {
                        // Checked inside the task, so even this error arrives through deliver on
                        // the main thread.
                        if (base == null)
                            throw new IOException("No server address for " + method);
                        // A base ending in "/api" and one ending in "/api/" both yield
                        // ".../api/send" for send.
                        URL url = new URL(base.endsWith("/") ? base + method : base + "/" + method);
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setUseCaches(false);
                        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                        connection.setReadTimeout(READ_TIMEOUT_MS);

                        // Branch order matters. A non-null body wins over params, and caller
                        // headers are applied only on this path.
                        if (body != null) {
                            if (headerCopy != null) {
                                for (Map.Entry<String, String> header : headerCopy.entrySet()) {
                                    if (header.getKey() != null && header.getValue() != null)
                                        connection.setRequestProperty(header.getKey(), header.getValue());
                                }
                            }
                            // Set after the caller's headers, so it replaces any Content-Type
                            // among them.
                            connection.setRequestProperty("Content-Type", "application/octet-stream");
                            writeFixed(connection, body);
                        } else if (params != null && !params.getFiles().isEmpty()) {
                            String boundary = "----LanviZa" + Long.toHexString(System.nanoTime());
                            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                            // Chunked mode, because a stream's length is not known up front. 0
                            // picks the default chunk size.
                            connection.setChunkedStreamingMode(0);
                            OutputStream out = connection.getOutputStream();
                            try {
                                writeMultipart(out, params, boundary);
                            } finally {
                                // Closing the stream ends the chunked body before the response is
                                // read.
                                out.close();
                            }
                        } else {
                            // Also reached when params is null, in which case encodeForm gives an
                            // empty body.
                            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                            writeFixed(connection, encodeForm(params));
                        }

                        int status = connection.getResponseCode();
                        InputStream in;
                        // getInputStream throws for error statuses. The error stream then supplies
                        // the body, so onFailure still gets the server's text.
                        try {
                            in = connection.getInputStream();
                        } catch (IOException e) {
                            in = connection.getErrorStream();
                        }
                        response = readText(in);
                        // Any non-2xx status, for example 304 or 404, is a failure even when a
                        // response body was read.
                        if (status < 200 || status >= 300)
                            error = new IOException("HTTP " + status + " from " + method);
                    } catch (Throwable t) {
                        // Catches every Throwable, so a malformed URL or a failing file part still
                        // reaches the callback.
                        error = t;
                    } finally {
                        if (connection != null)
                            connection.disconnect();
                    }
                    if (error != null)
                        Log.v(Constants.LOG_TAG, "Request " + method + " failed: " + error);
                    deliver(callback, error, response);
                }
            });
        } catch (Throwable t) {
            deliver(callback, t, null);
        }
    }

    /** Posts onSuccess or onFailure, then onFinish, to the main looper. */
    private static void deliver(final HttpCallback callback, final Throwable error, final String response) {
        // A null callback makes the request fire-and-forget.
        if (callback == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // onFinish sits in finally with its own catch. It runs even when onSuccess or
                // onFailure throws, and throws from either are logged rather than escaping on the
                // main thread.
                try {
                    if (error == null)
                        callback.onSuccess(response);
                    else
                        callback.onFailure(error, response);
                } catch (Throwable t) {
                    Log.e(Constants.LOG_TAG, "Response callback failed", t);
                } finally {
                    try {
                        callback.onFinish();
                    } catch (Throwable t) {
                        Log.e(Constants.LOG_TAG, "Response callback failed", t);
                    }
                }
            }
        });
    }

    private static void writeFixed(HttpURLConnection connection, byte[] bytes) throws IOException {
        // Declares Content-Length up front and streams without buffering. Writing a different byte
        // count than declared fails.
        connection.setFixedLengthStreamingMode(bytes.length);
        OutputStream out = connection.getOutputStream();
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    private static byte[] encodeForm(HttpParams params) throws IOException {
        StringBuilder form = new StringBuilder();
        if (params != null) {
            // Fields keep the insertion order of HttpParams' LinkedHashMap.
            for (Map.Entry<String, String> field : params.getParams().entrySet()) {
                if (form.length() > 0)
                    form.append('&');
                // URLEncoder turns spaces into "+" and other unsafe bytes into %XX, so key "a b"
                // with value "x&y" gives a+b=x%26y.
                form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(field.getValue(), "UTF-8"));
            }
        }
        return form.toString().getBytes("UTF-8");
    }

    private static void writeMultipart(OutputStream out, HttpParams params, String boundary) throws IOException {
        // Text fields come first, then files. Each part opens with --boundary and ends with CRLF.
        for (Map.Entry<String, String> field : params.getParams().entrySet()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + quote(field.getKey())
                    + "\"\r\n\r\n").getBytes("UTF-8"));
            out.write(field.getValue().getBytes("UTF-8"));
            out.write("\r\n".getBytes("UTF-8"));
        }
        for (HttpParams.FilePart part : params.getFiles()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + quote(part.key)
                    + "\"; filename=\"" + quote(part.fileName) + "\"\r\nContent-Type: " + part.contentType
                    + "\r\n\r\n").getBytes("UTF-8"));
            // A File part opens a new stream. A stream part returns the caller's stream, which is
            // closed here after copying, so it can be sent only once.
            InputStream in = part.open();
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1)
                    out.write(buffer, 0, n);
            } finally {
                in.close();
            }
            out.write("\r\n".getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
    }

    private static String quote(String value) {
        // Escapes quotes and line breaks so a name cannot close the quoted value or start a new
        // header line.
        return value.replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A");
    }

    private static String readText(InputStream in) throws IOException {
        // When neither an input stream nor an error stream exists, the response is null rather
        // than an empty string.
        if (in == null)
            return null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                bytes.write(buffer, 0, n);
            // Decoded as UTF-8 whatever charset the server declares.
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
