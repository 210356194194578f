/*
 * Runs HTTP downloads as an IntentService: each start intent is queued and handled in turn on one
 * worker thread by onHandleIntent, which streams the response into the target file and reports
 * each stage as a local broadcast built from the request's extras. Cancels take a separate path:
 * onStartCommand, on the main thread, records the uri and cancel time in a concurrent map as soon
 * as the intent arrives. The worker checks that map before connecting and after every chunk it
 * reads. The cancel intent itself still reaches onHandleIntent later and is dropped there.
 */
package com.garvevik.gong;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, sending ACCEPT_HEADER and
 * refusing answers whose type is in UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, CANCELLED and ERROR (ERROR_MESSAGE), each carrying
 * back FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT. CANCEL with
 * FROM_URI and TIMESTAMP stops the running or queued downloads of that uri requested before then.
 */
public class FileDownloader extends IntentService {

    /**
     * Checked both on arrival and in onHandleIntent, so a cancel intent is recorded but never
     * starts a download.
     */
    static final String ACTION_CANCEL = "com.garvevik.gong.FileDownloader.action.CANCEL";
    /**
     * Prefix of every broadcast action; the stage name is appended to it, giving for example the
     * PROGRESS action.
     */
    private static final String BROADCAST = "com.garvevik.gong.FileDownloader.broadcast.";
    /**
     * Minimum gap between two PROGRESS broadcasts inside the copy loop; the final one after the
     * loop is sent regardless of this gap.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    // uri -> time of its latest cancel
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stores the application context in ConnectivityChecker, whose isConnected returns false
        // until some service has done this.
        ConnectivityChecker.init(this);
    }

    // A cancel is noted here, on arrival, so that it reaches a download already running.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.garvevik.gong.extra.FROM_URI");
            if (uri != null) {
                // A cancel without a TIMESTAMP counts as made now, so it covers every request of
                // that uri stamped up to this moment; a later cancel for the same uri replaces the
                // earlier time.
                cancels.put(uri, intent.getLongExtra("com.garvevik.gong.extra.TIMESTAMP",
                        System.currentTimeMillis()));
            }
        }
        // The cancel intent is still passed on and queued like any other; onHandleIntent returns
        // at once for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.garvevik.gong.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.garvevik.gong.extra.TO_PATH");
        // A request without a TIMESTAMP counts as 0, which any recorded cancel for its uri covers.
        long requested = intent.getLongExtra("com.garvevik.gong.extra.TIMESTAMP", 0);
        // Checked before connecting, so a download that was cancelled while it waited in the queue
        // never opens a connection.
        if (isCancelled(fromUri, requested)) {
            send(intent, "CANCELLED");
            return;
        }
        send(intent, "DOWNLOADING");
        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.garvevik.gong.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 2xx answers are written. The target file is not created until the copy starts,
            // so these early returns leave no file behind.
            if (code < 200 || code > 299) {
                error(intent, getString(R.string.download_error_http, code, connection.getResponseMessage()));
                return;
            }
            String type = mimeType(connection.getContentType());
            ArrayList<String> refused =
                    intent.getStringArrayListExtra("com.garvevik.gong.extra.UNACCEPTABLE_MIME_TYPES");
            // The comparison uses the lower-cased type without parameters, so the refused list
            // must hold entries in that form to match.
            if (refused != null && type != null && refused.contains(type)) {
                error(intent, getString(R.string.download_error_type, type));
                return;
            }
            // This is -1 when the server sends no length, and that value is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Polled once per chunk, so a cancel takes effect after at most one read of up
                    // to 8192 bytes. The stream is closed, then the partial file deleted, so
                    // nothing stays under TO_PATH.
                    if (isCancelled(fromUri, requested)) {
                        out.close();
                        file.delete();
                        send(intent, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always sends a PROGRESS; after
                    // that at most one goes out every 500 ms.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        progress(intent, done, total);
                        lastProgress = now;
                    }
                }
            }
            // Sent without throttling, so receivers always see the final byte count before
            // DOWNLOADED.
            progress(intent, done, total);
            send(intent, "DOWNLOADED");
        } catch (IOException e) {
            // Removes whatever was written so far; when the exception has no message, its toString
            // is sent instead.
            file.delete();
            error(intent, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String uri, long requested) {
        Long cancelled = uri != null ? cancels.get(uri) : null;
        // Example: a cancel stamped 1000 stops requests stamped 900 or 1000 but not one stamped
        // 1100, so a new download of the same uri can follow a cancel.
        return cancelled != null && requested <= cancelled;
    }

    // "Text/HTML; charset=utf-8" -> "text/html"
    private static String mimeType(String contentType) {
        if (contentType == null) {
            return null;
        }
        int semicolon = contentType.indexOf(';');
        String type = semicolon >= 0 ? contentType.substring(0, semicolon) : contentType;
        return type.trim().toLowerCase(Locale.ROOT);
    }

    private void progress(Intent request, long done, long total) {
        Intent broadcast = broadcast(request, "PROGRESS");
        broadcast.putExtra("com.garvevik.gong.extra.PROGRESS_BYTES", done);
        broadcast.putExtra("com.garvevik.gong.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void error(Intent request, String message) {
        Intent broadcast = broadcast(request, "ERROR");
        broadcast.putExtra("com.garvevik.gong.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void send(Intent request, String what) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(request, what));
    }

    private Intent broadcast(Intent request, String what) {
        Intent broadcast = new Intent(BROADCAST + what);
        // Every broadcast carries back the request's extras, so a receiver can match it to its
        // cache entry and autoplay settings without keeping state of its own.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvevik.gong.extra.FROM_URI",
                request.getStringExtra("com.garvevik.gong.extra.FROM_URI"));
        broadcast.putExtra("com.garvevik.gong.extra.TO_PATH",
                request.getStringExtra("com.garvevik.gong.extra.TO_PATH"));
        broadcast.putExtra("com.garvevik.gong.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("com.garvevik.gong.extra.AUDIO_CACHE_FILENAME"));
        broadcast.putExtra("com.garvevik.gong.extra.AUTOPLAY",
                request.getBooleanExtra("com.garvevik.gong.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = request.getParcelableExtra("com.garvevik.gong.extra.AUTOPLAY_INTENT");
        // Only added when the request has one.
        if (autoplayIntent != null) {
            broadcast.putExtra("com.garvevik.gong.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        return broadcast;
    }
}
