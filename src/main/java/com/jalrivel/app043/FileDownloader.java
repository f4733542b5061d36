/*
 * Downloads one request at a time on the IntentService worker thread: onHandleIntent reads the
 * source URI and target path from extras, and downloadFile streams the HTTP response into a file
 * while holding a Wi-Fi lock. Each stage is announced by a local broadcast carrying the request's
 * own extras plus result fields. Cancel requests reach onStartCommand on the main thread and share
 * the volatile cancelled flag, currentUri, lastTimestamp and the reporter with the worker. The
 * reporter hands its cancelled flag back to the transfer through onProgress.
 */
package com.jalrivel.app043;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

public static final String ACTION_CANCEL_DOWNLOAD = "com.jalrivel.app043.FileDownloader.action.CANCEL";

/**
 * Actions sent to local receivers; each broadcast copies the request's extras first and then adds
 * EXTRA_FROM_URI and any result extras.
 */
public static final String BROADCAST_DOWNLOADING = "com.jalrivel.app043.FileDownloader.broadcast.DOWNLOADING";
public static final String BROADCAST_DOWNLOADED = "com.jalrivel.app043.FileDownloader.broadcast.DOWNLOADED";
public static final String BROADCAST_CANCELLED = "com.jalrivel.app043.FileDownloader.broadcast.CANCELLED";
public static final String BROADCAST_PROGRESS = "com.jalrivel.app043.FileDownloader.broadcast.PROGRESS";
public static final String BROADCAST_ERROR = "com.jalrivel.app043.FileDownloader.broadcast.ERROR";

/**
 * Request extras read in onHandleIntent; EXTRA_OVERWRITE defaults to true and EXTRA_TIMESTAMP to 0
 * when absent.
 */
public static final String EXTRA_ACCEPT_HEADER = "com.jalrivel.app043.extra.ACCEPT_HEADER";
public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.jalrivel.app043.extra.UNACCEPTABLE_MIME_TYPES";
public static final String EXTRA_FROM_URI = "com.jalrivel.app043.extra.FROM_URI";
public static final String EXTRA_TO_PATH = "com.jalrivel.app043.extra.TO_PATH";
public static final String EXTRA_OVERWRITE = "com.jalrivel.app043.extra.OVERWRITE";
public static final String EXTRA_TIMESTAMP = "com.jalrivel.app043.extra.TIMESTAMP";

/**
 * Result extras added to progress and error broadcasts.
 */
public static final String EXTRA_TOTAL_BYTES = "com.jalrivel.app043.extra.TOTAL_BYTES";
public static final String EXTRA_PROGRESS_BYTES = "com.jalrivel.app043.extra.PROGRESS_BYTES";
public static final String EXTRA_ERROR_MESSAGE = "com.jalrivel.app043.extra.ERROR_MESSAGE";

/**
 * Written on the main thread by onStartCommand and onDestroy and read on the worker thread, hence
 * volatile.
 */
private volatile boolean cancelled;

private volatile String currentUri;
private volatile long lastTimestamp;

ProgressReporter reporter;
LocalBroadcastManager broadcastManager;

public FileDownloader() { super("FileDownloader"); }

@Override
public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
}

@Override
public void onDestroy() {
    cancelled = true;
    if (reporter != null) reporter.cancelled = true;
    super.onDestroy();
}

@Override
public int onStartCommand(Intent intent, int flags, int startId) {

    if (intent != null) {
        final String action = intent.getAction();
        if (action != null && action.equals(ACTION_CANCEL_DOWNLOAD)) {
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
            // A cancel counts when either timestamp is 0 or it is not older than the running
            // request: with lastTimestamp 100, a cancel stamped 90 is ignored, while one stamped
            // 100 or 0 applies.
            final boolean newTimestamp = timestamp == 0 || lastTimestamp == 0 || timestamp >= lastTimestamp;
            // A cancel with no URI stops whatever is running; one with a URI must equal currentUri
            // exactly, and an empty string never matches.
            if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri) && newTimestamp)) {

                cancelled = true;
                if (reporter != null) reporter.cancelled = true;
                // This broadcast goes out at once with the cancel intent's extras; onHandleIntent
                // broadcasts cancelled again when the transfer returns, and then goes on with the
                // queued requests.
                broadcastCancelled(currentUri, intent);
            }
        }
    }
    // The superclass queues every intent, cancel requests included, for onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
}

@Override
protected void onHandleIntent(Intent intent) {

    // A queued cancel request was handled in onStartCommand; it is no download request.
    if (ACTION_CANCEL_DOWNLOAD.equals(intent.getAction())) return;
    // A cancel of the previous request does not carry over to this one.
    cancelled = false;
    currentUri = intent.getStringExtra(EXTRA_FROM_URI);
    lastTimestamp  = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
    String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
    ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
    boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

    File downloadedFile;

    // A missing URI or path ends the request with an error broadcast; no cancelled or downloaded
    // broadcast follows.
    if (currentUri == null || toPath == null) {
        this.broadcastError(currentUri,
                getString(R.string.error_invalid_parameters),
                intent);
        return;
    }

    downloadedFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

    // Cancellation wins over success; a null result without cancellation means downloadFile has
    // already broadcast an error.
    if (cancelled) {
        broadcastCancelled(currentUri, intent);
    } else if (downloadedFile != null) {
        broadcastDownloaded(currentUri, downloadedFile.getAbsolutePath(), intent);
    }
}

private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {

    File downloadedFile = null;

    if (fromUri == null || toPath == null) return null;

    File targetFile = new File(toPath);

    // if a directory, try to guess a filename
    if (targetFile.isDirectory() ) {

        // The name is guessed from the source URI; a null result throws
        // IllegalArgumentException, which the IOException handler below does not catch.
        String filename = URLUtil.guessFileName(fromUri, null, null);
        if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
        targetFile = new File(targetFile, filename);
    }

    // With overwrite false an existing file is returned untouched: no download and no downloading
    // broadcast happen, and onHandleIntent reports it as downloaded.
    if (!overwrite && targetFile.exists()) {

        return targetFile;
    }

    WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-" + FileDownloader.class.getSimpleName());
    try {

        if (wifiLock != null) {
            // Not reference-counted, so the single release in finally frees the lock; a failed
            // acquire is only logged and the download proceeds without it.
            wifiLock.setReferenceCounted(false);
            try {
                wifiLock.acquire();
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
        }

        broadcastDownloading(fromUri, targetFile.getAbsolutePath(), originalIntent);

        // Stored in the field so onStartCommand and onDestroy can flag this transfer's reporter;
        // it gets its own copy of the request intent for progress extras.
        reporter = new ProgressReporter(fromUri, new Intent(originalIntent));
        if (fromUri == null) {
            throw new IllegalArgumentException("spec cannot be null");
        }
        HttpURLConnection connection = DownloadUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
        if (connection != null) {
            // A blocked content type is raised as FileNotFoundException, so it takes the same
            // error path as network failures.
            if (unacceptableMimeTypes != null && DownloadUtils.matchesContentType(connection, unacceptableMimeTypes)) {
                throw new FileNotFoundException("Unacceptable content-type.");
            }
            DownloadUtils.downloadToFile(connection, targetFile, reporter);
        }
        downloadedFile = targetFile;

    } catch (IOException e) {

        // Any IOException, including the content-type rejection, becomes an error broadcast and
        // leaves downloadedFile null.
        e.printStackTrace();
        broadcastError(fromUri, e.getMessage(), originalIntent);

    } finally {

        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    return downloadedFile;
}

private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {

    Intent intent = new Intent();
    intent.setAction(BROADCAST_DOWNLOADING);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if(originalIntent != null) intent.putExtras(originalIntent.getExtras());
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    broadcastManager.sendBroadcast(intent);
}

private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {

    Intent intent = new Intent();
    intent.setAction(BROADCAST_DOWNLOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // copy all of the original inputs first so we don't clobber any of the return parameters
    if(originalIntent != null) intent.putExtras(originalIntent.getExtras());
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    broadcastManager.sendBroadcast(intent);
}

private void broadcastCancelled(String fromUri, Intent originalIntent) {

    Intent intent = new Intent();
    intent.setAction(BROADCAST_CANCELLED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if(originalIntent != null) intent.putExtras(originalIntent.getExtras());
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    broadcastManager.sendBroadcast(intent);
}

private void broadcastError(String fromUri, String message, Intent originalIntent) {

    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if(originalIntent != null) intent.putExtras(originalIntent.getExtras());
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_ERROR_MESSAGE, message);
    broadcastManager.sendBroadcast(intent);
}

/**
 * Receives DownloadUtils callbacks for one transfer; its cancelled flag is separate from the
 * service's and is set from onStartCommand and onDestroy.
 */
private final class ProgressReporter implements DownloadUtils.ProgressCallback {

    private String fromUri;
    private Intent originalIntent;
    private long totalBytes;
    volatile boolean cancelled;

    ProgressReporter(String fromUri, Intent originalIntent) {
        this.fromUri = fromUri;
        this.originalIntent = originalIntent;
    }

    @Override
    public final int getBufferSize() {

        // Returns the larger of 5 percent of the total and 2 MiB: a 100 MiB total gives 5 MiB, 10
        // MiB gives max(512 KiB, 2 MiB) = 2 MiB, and an unset total of 0 gives 2 MiB.
        return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
    }

    @Override
    public final void setTotalBytes(long totalBytes) {

        this.totalBytes = totalBytes;
    }

    @Override
    public final boolean onProgress(long bytesRead) {

        if (!cancelled) {

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PROGRESS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if(originalIntent != null) intent.putExtras(originalIntent.getExtras());
            intent.putExtra(EXTRA_FROM_URI, this.fromUri);
            intent.putExtra(EXTRA_PROGRESS_BYTES, bytesRead);
            intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            broadcastManager.sendBroadcast(intent);
        }
        // Progress is broadcast only while not cancelled, and the flag is returned so the caller
        // sees true once a cancel arrives.
        return cancelled;
    }
}

}
