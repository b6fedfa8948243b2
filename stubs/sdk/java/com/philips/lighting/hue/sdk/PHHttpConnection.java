// Stand-in for the Hue SDK (not served by any registry): a small working replacement with only the
// members this app calls. This is its HTTP helper.
package com.philips.lighting.hue.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/** Plain HTTP against a bridge's REST API, off the calling thread. */
public final class PHHttpConnection {
    private static final int TIMEOUT_MS = 5000;
    private static final ThreadFactory DAEMONS = r -> {
        Thread thread = new Thread(r, "PHHttpConnection");
        thread.setDaemon(true);
        return thread;
    };
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(DAEMONS);
    private static final ExecutorService IN_ORDER = Executors.newSingleThreadExecutor(DAEMONS);

    private PHHttpConnection() {
    }

    /** Runs a network job on a worker thread, so the caller never waits for the bridge. */
    public static Future<?> execute(Runnable job) {
        return WORKERS.submit(job);
    }

    /** Like execute, but one job at a time in the order given, so answers also come in that order. */
    public static void executeInOrder(Runnable job) {
        IN_ORDER.execute(job);
    }

    /** The answer's body; IOException when the bridge cannot be reached or answers no 2xx. */
    public static String request(String method, String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                in.transferTo(buffer);
                return buffer.toString(StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
