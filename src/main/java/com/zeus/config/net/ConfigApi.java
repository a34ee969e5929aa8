/*
 * Both request overloads go through fetch, which starts a new named thread for each call, reads
 * the document with a blocking HTTP GET and reports to a RequestCallback. The ConfigCallback
 * overload wraps that callback: it parses the "configs" list first and saves the document to
 * ConfigSource only after parsing succeeds, so an unreadable document never replaces the cache.
 * The RequestCallback overload passes the raw text on unchanged.
 */
package com.zeus.config.net;

import com.zeus.config.entity.ConfigInfo;
import com.zeus.config.source.ConfigCallback;
import com.zeus.config.source.ConfigSource;
import com.zeus.core.impl.base.net.RequestCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Requests the config document from the config server on a background thread; callbacks run on
 * that thread. A fetched document is cached in {@link ConfigSource} before it is handed on.
 * The server's address is the system property "zeus.config.url" (a base address ending in "/").
 */
public class ConfigApi {

    private static final String DEFAULT_BASE_URL = "https://config.example/";

    static String configUrl() {
        // "config" is appended with no separator, which is why the base must end in "/".
        return System.getProperty("zeus.config.url", DEFAULT_BASE_URL) + "config";
    }

    /**
     * Fetches the condition configs ("configs" of the document).
     */
    public static void request(final ConfigCallback callback) {
        fetch("zeus-config", new RequestCallback() {
            @Override
            public void onSuccess(String document) {
                final List<ConfigInfo> configs;
                try {
                    configs = ConfigInfo.parseList(document);
                } catch (Exception e) {
                    // A parse failure is reported as -1 with the exception text, and the document
                    // is neither saved nor handed on.
                    callback.onFailed(-1, String.valueOf(e));
                    return;
                }
                ConfigSource.save(document);
                callback.onSuccess(configs);
            }

            @Override
            public void onFailed(int stateCode, String msg) {
                callback.onFailed(stateCode, msg);
            }
        });
    }

    /**
     * Fetches the whole document and hands it on as text, for its key-value "params".
     */
    public static void request(final RequestCallback callback) {
        fetch("zeus-config-params", callback);
    }

    private static void fetch(String threadName, final RequestCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String document;
                try {
                    // A response other than 200 is reported with its HTTP status as the code;
                    // connection, timeout and decoding errors are reported as -1 with the
                    // exception text.
                    document = get(configUrl());
                } catch (HttpError e) {
                    callback.onFailed(e.code, e.getMessage());
                    return;
                } catch (Exception e) {
                    callback.onFailed(-1, String.valueOf(e));
                    return;
                }
                callback.onSuccess(document);
            }
        }, threadName).start();
    }

    private static String get(String address) throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Connecting and reading each time out after 10 seconds, and the timeout exception reaches
        // onFailed as -1.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new HttpError(code, "http " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                // The whole body is read into memory and decoded as UTF-8, whatever charset the
                // server declares.
                return out.toString("UTF-8");
            }
        } finally {
            // Runs on every path, including the status error thrown above.
            connection.disconnect();
        }
    }

    private static final class HttpError extends Exception {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
