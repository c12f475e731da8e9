/*
 * Each intent runs on the worker thread. DOWNLOADING is sent, then the response must have a 2xx
 * code and an allowed MIME type, and the body is streamed to the file with a PROGRESS broadcast
 * per chunk. The destroyed flag from onDestroy is the only cancel signal the loop polls, and it
 * ends in CANCELLED. Every failure ends in ERROR with the exception message.
 */
package com.elratec.djopoakusalah;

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
import java.util.ArrayList;

/*
 Downloads FROM_URI over HTTP into TO_PATH, one intent at a time, and reports DOWNLOADING,
 PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the start intent's extras.
 */
public class FileDownloader extends IntentService {

    /**
     * Set on the main thread when the service is destroyed, and read by a download running on the
     * worker thread.
     */
    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // Set before the superclass shuts down, so a download still in its read loop sees it on
        // the next chunk and stops.
        destroyed = true;
        super.onDestroy();
    }

    /**
     * Every broadcast carries all extras of the start intent, so a receiver can tell which
     * download it concerns. The byte counts are added only for PROGRESS.
     */
    private void broadcast(String result, Intent intent, String errorMessage, long progressBytes, long totalBytes) {
        Intent broadcastIntent = new Intent("com.elratec.djopoakusalah.FileDownloader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        if (errorMessage != null) broadcastIntent.putExtra("com.elratec.djopoakusalah.extra.ERROR_MESSAGE", errorMessage);
        if ("PROGRESS".equals(result)) {
            broadcastIntent.putExtra("com.elratec.djopoakusalah.extra.PROGRESS_BYTES", progressBytes);
            broadcastIntent.putExtra("com.elratec.djopoakusalah.extra.TOTAL_BYTES", totalBytes);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * With OVERWRITE false an existing file is kept and reported as DOWNLOADED. A failed or
     * cancelled download leaves no file behind.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fromUri = intent.getStringExtra("com.elratec.djopoakusalah.extra.FROM_URI");
        File destFile = new File(intent.getStringExtra("com.elratec.djopoakusalah.extra.TO_PATH"));
        if (!intent.getBooleanExtra("com.elratec.djopoakusalah.extra.OVERWRITE", false) && destFile.exists()) {
            broadcast("DOWNLOADED", intent, null, 0, 0);
            return;
        }
        broadcast("DOWNLOADING", intent, null, 0, 0);
        HttpURLConnection connection = null;
        try {
            // A non-HTTP URL yields another connection type, and the cast's ClassCastException is
            // caught below as ERROR. A malformed URL raises IOException.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String acceptHeader = intent.getStringExtra("com.elratec.djopoakusalah.extra.ACCEPT_HEADER");
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            int responseCode = connection.getResponseCode();
            // Any status outside 200 to 299, such as 404, becomes an IOException and so an ERROR
            // broadcast.
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("HTTP " + responseCode + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.elratec.djopoakusalah.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are cut off, so "text/html; charset=utf-8" compares as "text/html",
                // ignoring case.
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable MIME type " + mimeType + " for " + fromUri);
                    }
                }
            }
            // getContentLength gives -1 when the length is unknown or beyond int range, so
            // TOTAL_BYTES can be -1.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            File dir = destFile.getParentFile();
            if (dir != null) dir.mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(destFile);
            try {
                byte[] buffer = new byte[16384];
                // Sends one PROGRESS per read with a running total: a 40000-byte body read in full
                // buffers reports 16384, 32768, then 40000.
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                    if (destroyed) break;
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    broadcast("PROGRESS", intent, null, progressBytes, totalBytes);
                }
            } finally {
                out.close();
                in.close();
            }
            // Rechecked after the streams close. A cancelled download's partial file is removed
            // and CANCELLED is sent instead of DOWNLOADED.
            if (destroyed) {
                destFile.delete();
                broadcast("CANCELLED", intent, null, 0, 0);
            } else {
                broadcast("DOWNLOADED", intent, null, 0, 0);
            }
        } catch (IOException | ClassCastException e) {
            // Runs for every failure, even one before the file was opened, so with OVERWRITE set
            // an HTTP error also removes a file already there.
            destFile.delete();
            broadcast("ERROR", intent, e.getMessage(), 0, 0);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
