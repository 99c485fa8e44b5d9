/*
 * Handles one download request at a time on the IntentService worker thread. It connects, rejects
 * HTTP error codes and unwanted content types, then streams the body into the target file. It
 * broadcasts progress after each chunk it writes. onDestroy runs on the main thread and sets a
 * flag that the read loop checks, which ends the download early.
 */
package com.PelreTo.bestsongsi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, asking for ACCEPT_HEADER. It broadcasts DOWNLOADING,
 * then PROGRESS as bytes arrive, then DOWNLOADED; ERROR with ERROR_MESSAGE for an HTTP error, an
 * answer of a type in UNACCEPTABLE_MIME_TYPES or an I/O error; CANCELLED when it is destroyed
 * part-way. No partial file is left. Every broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.PelreTo.bestsongsi.extra.";
    /**
     * Volatile because the main thread writes it in onDestroy while the worker thread reads it in
     * the copy loop.
     */
    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    /**
     * The action is the broadcast prefix plus the event name. Copying the request's extras lets
     * receivers tell which download the answer belongs to.
     */
    private Intent answer(String event, Intent request) {
        return new Intent("com.PelreTo.bestsongsi.FileDownloader.broadcast." + event).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    @Override protected void onHandleIntent(Intent request) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        String from = request.getStringExtra(EXTRA + "FROM_URI");
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        broadcastManager.sendBroadcast(answer("DOWNLOADING", request));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            // With no ACCEPT_HEADER extra, no Accept header is set.
            if(accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Codes of 400 and above become an IOException, which the catch below turns into
            // ERROR; a 404 gives "HTTP 404 Not Found: " plus the URL.
            if(code >= 400) throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
            String type = connection.getContentType();
            List<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if(type != null && unacceptable != null) {
                for(String mime : unacceptable) {
                    // Only the server's type is lowercased and then prefix-matched. An entry
                    // "text/html" rejects "text/html; charset=utf-8", but an entry with capitals
                    // never matches.
                    if(type.toLowerCase(Locale.ROOT).startsWith(mime)) throw new IOException("Unacceptable type " + type + ": " + from);
                }
            }
            // Is -1 when the server sends no length, and TOTAL_BYTES then carries -1.
            long total = connection.getContentLengthLong();
            long done = 0;
            try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                // Ends when read returns -1 at end of stream, or as soon as destroyed is seen
                // after a chunk.
                for(int n = in.read(buffer); n >= 0 && !destroyed; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Sends one broadcast per chunk of up to 16384 bytes, so a 1048576-byte body
                    // gives at least 64 PROGRESS broadcasts.
                    broadcastManager.sendBroadcast(answer("PROGRESS", request)
                            .putExtra(EXTRA + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            // Checked after the try-with-resources has closed the file, so the partial file can be
            // deleted.
            if(destroyed) {
                file.delete();
                broadcastManager.sendBroadcast(answer("CANCELLED", request));
            } else broadcastManager.sendBroadcast(answer("DOWNLOADED", request));
        } catch(IOException e) {
            file.delete();
            // Some IOExceptions carry no message; toString then gives at least the exception
            // class.
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            broadcastManager.sendBroadcast(answer("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", message));
        } finally {
            if(connection != null) connection.disconnect();
        }
    }
}
