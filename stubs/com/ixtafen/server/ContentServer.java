// Stand-in for the app's content server (the catalog host that ContentSyncReceiver names,
// https://content.example/public/), which is not reachable here. Serves on loopback, on a port
// chosen at start, the files under stubs/content/ (made by stubs/make_content.py): the catalog
// online.json.zip and the language file lang.json.zip (each a zip of one JSON entry), theme
// images <thumb>-large.webp and <thumb>.webp, work thumbnails <name>.webp and one zip per work
// <name>.zip holding <name>.csv (config, plain), <name>.svg (outline) and <name>.webp (index image).
// Every answer carries Date and Last-Modified headers. NanoHTTPD serves it, so a path with a raw "^"
// is taken as well as its %5E form. Point the app at it with the system property
// colorbynumber.content.url = the base URL that start returns.
package com.ixtafen.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import fi.iki.elonen.NanoHTTPD;

public class ContentServer {

    /** The system property ContentSyncReceiver reads its base address from. */
    public static final String PROPERTY = "colorbynumber.content.url";
    public static final String DEFAULT_DIR = "stubs/content";

    private static NanoHTTPD server;
    private static File dir;
    /** Files put by a test: name to {data, last-modified time}. */
    private static final Map<String, Object[]> overlay = new HashMap<>();
    private static long lastPut;
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /** Serves DEFAULT_DIR (relative to the project directory). */
    public static String start() throws IOException {
        return start(new File(DEFAULT_DIR));
    }

    /** Serves the files of the given folder; returns the base URL, e.g. "http://127.0.0.1:41234/". */
    public static synchronized String start(File contentDir) throws IOException {
        if (!isShared()) return (String) shared("start", new Class<?>[]{File.class}, contentDir);
        stop();
        dir = contentDir;
        overlay.clear();
        requests.clear();
        server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                return handle(session.getUri());
            }
        };
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        return "http://127.0.0.1:" + server.getListeningPort() + "/";
    }

    public static synchronized void stop() {
        if (!isShared()) {
            shared("stop", new Class<?>[0]);
            return;
        }
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Serves data under name from now on, in place of the folder's file, with a Last-Modified
     * time later than any served before (a test changing the catalog).
     */
    public static synchronized void put(String name, byte[] data) {
        if (!isShared()) {
            shared("put", new Class<?>[]{String.class, byte[].class}, name, data);
            return;
        }
        lastPut = Math.max(System.currentTimeMillis(), lastPut + 1000) / 1000 * 1000 + 1000;
        overlay.put(name, new Object[]{data, lastPut});
    }

    /** The paths requested since start, in order. */
    @SuppressWarnings("unchecked")
    public static List<String> requests() {
        if (!isShared()) return (List<String>) shared("requests", new Class<?>[0]);
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /**
     * Robolectric loads a copy of this class into each of its sandboxes (one per SDK and graphics
     * mode): every copy hands its calls to the one the JVM's own class loader holds, so there is one
     * server, and one set of put files, for all tests of a run.
     */
    private static boolean isShared() {
        return ContentServer.class.getClassLoader() == ClassLoader.getSystemClassLoader();
    }

    private static Object shared(String method, Class<?>[] types, Object... args) {
        try {
            return Class.forName(ContentServer.class.getName(), true, ClassLoader.getSystemClassLoader())
                    .getMethod(method, types).invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers one request; NanoHTTPD gives its path percent-decoded. */
    private static NanoHTTPD.Response handle(String path) {
        try {
            String name = path.substring(path.lastIndexOf('/') + 1);
            requests.add(name);
            // A later cycle of the catalog names its works "<name>^<cycle>": the same files.
            int caret = name.indexOf('^');
            if (caret >= 0) {
                int dot = name.indexOf('.', caret);
                name = name.substring(0, caret) + (dot >= 0 ? name.substring(dot) : "");
            }
            byte[] body = null;
            long modified = 0;
            synchronized (ContentServer.class) {
                Object[] put = overlay.get(name);
                if (put != null) {
                    body = (byte[]) put[0];
                    modified = (Long) put[1];
                }
            }
            File file = new File(dir, name);
            if (body == null && !name.isEmpty() && file.isFile()) {
                body = Files.readAllBytes(file.toPath());
                modified = file.lastModified();
            }
            SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            http.setTimeZone(TimeZone.getTimeZone("GMT"));
            NanoHTTPD.Response response = body == null
                    ? NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "")
                    : NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, name.endsWith(".webp") ? "image/webp"
                    : name.endsWith(".zip") ? "application/zip" : "application/octet-stream", new ByteArrayInputStream(body), body.length);
            response.addHeader("Date", http.format(new Date()));
            if (body != null) response.addHeader("Last-Modified", http.format(new Date(modified)));
            return response;
        } catch (IOException e) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, e.toString());
        }
    }
}
