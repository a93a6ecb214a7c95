/*
 * Sends one POST per call to a fixed url. post captures the caller's looper; then, on a pooled
 * worker thread, execute builds the query string, writes the body and reads the answer. The
 * outcome is wrapped in one reply Runnable, either success with the body or failure with the error
 * and any error body. That Runnable runs through the captured looper, or directly on the worker
 * when there is none. send and sendEncrypted differ only in the header value that marks the body
 * as encrypted.
 */
package com.lanviza.library.rest;

import android.os.Handler;
import android.os.Looper;

import com.lanviza.library.http.HttpResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's HTTP client for one url of the lanviza service. Each call POSTs the params as the
 * query string and the data as the body, on a worker thread; the answer comes back on the calling
 * thread's looper, or on the worker thread when the caller has none.
 */
public class JsonWrapper {

    /**
     * Sent with every request, as the text true or false.
     */
    public static final String ENCRYPTED_HEADER = "X-Lanviza-Encrypted";
    /**
     * Connecting may take 10 s and each wait for data 30 s before the request fails with an
     * IOException.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 30000;

    /**
     * Shared by every client: the feedback screen makes one per send, and an idle worker ends after
     * a minute instead of staying for the life of the process.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final String url;

    public JsonWrapper(String url) {
        this.url = url;
    }

    public void send(Map<String, String> params, byte[] data, HttpResponseHandler handler) {
        post(params, data, false, handler);
    }

    /**
     * The same as send, with the data marked as encrypted; the caller has encrypted it.
     */
    public void sendEncrypted(Map<String, String> params, byte[] data, HttpResponseHandler handler) {
        post(params, data, true, handler);
    }

    private void post(final Map<String, String> params, final byte[] data, final boolean encrypted, final HttpResponseHandler handler) {
        Looper looper = Looper.myLooper();
        // Captured on the calling thread, since the worker has no looper of its own; a caller
        // without one gets its reply on the worker thread.
        final Handler replyHandler = looper == null ? null : new Handler(looper);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Runnable reply;
                try {
                    final String body = execute(params, data, encrypted);
                    reply = new Runnable() {
                        @Override
                        public void run() {
                            handler.onSuccess(body);
                        }
                    };
                } catch (final HttpException e) {
                    reply = new Runnable() {
                        @Override
                        public void run() {
                            handler.onFailure(e, e.body);
                        }
                    };
                } catch (final IOException e) {
                    reply = new Runnable() {
                        @Override
                        public void run() {
                            handler.onFailure(e, null);
                        }
                    };
                }
                if (replyHandler == null) {
                    reply.run();
                } else {
                    replyHandler.post(reply);
                }
            }
        });
    }

    private String execute(Map<String, String> params, byte[] data, boolean encrypted) throws IOException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Entries with null values are skipped, names included.
            if (entry.getValue() == null) {
                continue;
            }
            // The first pair opens with ? and later ones with &, in the map's iteration order,
            // with names and values form-encoded as UTF-8: {q: "a b", x: null} gives ?q=a+b.
            query.append(query.length() == 0 ? '?' : '&')
                    .append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        // With no params the query is empty and the url is used as is.
        HttpURLConnection connection = (HttpURLConnection) new URL(url + query).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty(ENCRYPTED_HEADER, String.valueOf(encrypted));
            // A null data array is sent as an empty body.
            byte[] body = data == null ? new byte[0] : data;
            // Declares a Content-Length of exactly body.length and streams without buffering, so
            // the write must match that count.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            // Any 2xx answer is success; anything else becomes an HttpException carrying the error
            // body, or null when there is none.
            if (status >= 200 && status < 300) {
                return read(connection.getInputStream());
            }
            throw new HttpException(status, read(connection.getErrorStream()));
        } finally {
            // Runs after both outcomes, and also when writing or reading throws.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream can return null, which leaves the error body null.
        if (in == null) {
            return null;
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8, whatever charset the answer declares.
            return out.toString("UTF-8");
        }
    }

    /**
     * Marks a non-2xx status and keeps the answer's body for onFailure.
     */
    private static class HttpException extends IOException {
        final String body;

        HttpException(int status, String body) {
            super("HTTP " + status);
            this.body = body;
        }
    }
}
