/*
 * Downloads on the IntentService worker thread, one queued intent after another, while
 * onStartCommand records requests and cancels on the main thread in the shared requested list and
 * cancels map. Because cancels are matched there by URI and timestamp, a cancel can skip a queued
 * request or stop a running download between reads. Each download streams into a .part file beside
 * the target and is renamed only when complete. Every outcome goes out as a local broadcast built
 * by reply().
 */
package com.belrobex.TFLOW;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads one URL to a file at a time, in the order requested, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR through local broadcasts. A CANCEL is seen at once,
 * also while a download is running.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.belrobex.TFLOW.extra.";
    private static final String BROADCAST = "com.belrobex.TFLOW.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.belrobex.TFLOW.FileDownloader.action.CANCEL";

    /**  URIs waiting or running, once per request. Guarded by itself. */
    private final List<String> requested = new ArrayList<>();
    /**  URI to the time of its last cancel; applies to requests made no later. Guarded by requested. */
    private final Map<String, Long> cancels = new HashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel is recorded even while
        // onHandleIntent is busy with another download.
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        synchronized (requested) {
            if (!ACTION_CANCEL.equals(intent.getAction())) {
                // Every non-cancel intent adds an entry, so two requests for one URI give two
                // entries, each removed once when its own intent is handled.
                requested.add(fromUri);
            } else if (requested.contains(fromUri)) {
                // A cancel without TIMESTAMP gets Long.MAX_VALUE and so covers every request for
                // that URI, whatever its own timestamp.
                cancels.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
            } else {
                // Nothing to cancel: answer at once so the item does not stay pending.
                send(reply("CANCELLED", intent));
            }
        }
        // The cancel is queued as well and ignored there, so the service stops as usual.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels carry no work on the worker thread; their effect was already recorded in
        // onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) { return; }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        PowerManager.WakeLock wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TFLOW:FileDownloader");
        // The timeout caps how long the lock can be held; the finally below normally releases it
        // sooner.
        wakeLock.acquire(30 * 60 * 1000L);
        try {
            // A request cancelled while still queued is answered without any network access.
            if (isCancelled(intent)) {
                send(reply("CANCELLED", intent));
            } else if (new File(toPath).exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                // An existing target counts as done unless OVERWRITE is set; this DOWNLOADED reply
                // then carries all extras of the request.
                send(reply("DOWNLOADED", intent).putExtras(intent));
            } else {
                download(intent, fromUri, toPath);
            }
        } finally {
            synchronized (requested) {
                // Removes one entry for this URI, so a later cancel for it is answered at once
                // unless another request for it is still pending.
                requested.remove(fromUri);
            }
            wakeLock.release();
        }
    }

    private void download(Intent intent, String fromUri, String toPath) {
        // Bytes go to a .part file first, so the target path only appears once the download has
        // completed.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            URL url = new URL(fromUri);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status of 300 or above fails, including a redirect the connection did not follow
            // by itself.
            if (code >= 300) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if ((contentType != null) && (unacceptable != null)) {
                for (String type : unacceptable) {
                    // A prefix test on the lower-cased header, so an entry such as text/ rejects
                    // text/html; charset=utf-8; the entries themselves are not lower-cased.
                    if (contentType.toLowerCase(Locale.US).startsWith(type)) {
                        throw new IOException("Unacceptable content type " + contentType);
                    }
                }
            }
            // An unknown length of -1 is reported as a total of 0.
            long total = Math.max(connection.getContentLength(), 0);
            send(reply("DOWNLOADING", intent));
            long bytes = 0;
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked before each write, so a cancel takes effect within one read of up to
                    // 16 KB.
                    if (isCancelled(intent)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    long now = System.currentTimeMillis();
                    // At most one progress broadcast per second; because lastProgress starts at 0,
                    // the first chunk always sends one.
                    if (now - lastProgress >= 1000) {
                        lastProgress = now;
                        send(reply("PROGRESS", intent).putExtra(EXTRA + "PROGRESS_BYTES", bytes)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Checked again after the loop, since a break leaves a partial file that must not be
            // renamed, and a cancel may arrive after the last read.
            if (isCancelled(intent)) {
                part.delete();
                send(reply("CANCELLED", intent));
            } else if (part.renameTo(new File(toPath))) {
                send(reply("DOWNLOADED", intent).putExtras(intent));
            } else {
                // A failed rename is raised as an IOException so it ends in the ERROR path below.
                throw new IOException("Unable to write " + toPath);
            }
        } catch (IOException | RuntimeException e) {
            // Any failure, a malformed URL or a runtime error included, deletes the partial file
            // and reports the exception text.
            part.delete();
            send(reply("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent intent) {
        synchronized (requested) {
            Long cancelTime = cancels.get(intent.getStringExtra(EXTRA + "FROM_URI"));
            // A request is cancelled when its TIMESTAMP is no later than the URI's last cancel; a
            // request without one counts as 0. Example: a cancel at 5000 covers a request stamped
            // 4000 but not one stamped 6000.
            return (cancelTime != null) && (intent.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelTime);
        }
    }

    /**  A broadcast about a request, carrying its URI, path and cache file name. */
    private static Intent reply(String name, Intent request) {
        // Each reply carries the request's three identifying extras, so receivers can match it to
        // their item without other state.
        Intent reply = new Intent(BROADCAST + name);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        reply.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        reply.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return reply;
    }

    private void send(Intent broadcast) {
        // Local broadcasts stay inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
