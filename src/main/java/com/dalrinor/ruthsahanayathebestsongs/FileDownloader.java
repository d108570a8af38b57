/*
 * Downloads one URI at a time to a file in the background and reports each stage over
 * LocalBroadcastManager: DOWNLOADING, then PROGRESS, then DOWNLOADED, ERROR or CANCELLED, each
 * carrying the request's own extras. onHandleIntent reads a request's extras on IntentService's
 * worker thread and hands them to downloadFile, which holds a Wi-Fi lock while FileFetcher.fetch
 * writes the file and reports to a ProgressReporter. Cancellation crosses threads through volatile
 * fields: onStartCommand runs on the main thread, matches a CANCEL intent against the current URI
 * and timestamp, and sets the cancelled flag on both the service and the live reporter.
 * broadcastManager is set in onCreate, which Android runs before any start command.
 */
package com.dalrinor.ruthsahanayathebestsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Replaced for each download so that onStartCommand and onDestroy can reach the reporter of
     * the transfer in progress.
     */
    ProgressReporter progressReporter;
    LocalBroadcastManager broadcastManager;
    /**
     * These three are volatile because onStartCommand and onDestroy write or read them on the main
     * thread while onHandleIntent uses them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;

    private final class ProgressReporter implements FileFetcher.ProgressCallback {
        private Intent intent;
        /**
         * Set from the service, never inside the reporter; onProgress hands it back to the
         * fetcher.
         */
        boolean cancelled;
        private String fromUri;
        private long totalBytes;

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, but at least 2 MiB: a 100,000,000-byte file gives
            // 5,000,000, a 10,000,000-byte file gives 500,000 and so gets 2,097,152, as does an
            // unknown total of 0.
            return Math.max((int) (this.totalBytes * 0.05), 2097152);
        }

        // Broadcasts the current progress; returns true when the download should stop
        @Override
        public final boolean onProgress(long progressPos) {
            if (!this.cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.dalrinor.ruthsahanayathebestsongs.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (this.intent != null) {
                    // The caller's extras are copied first, so the URI and byte counts put below
                    // replace any same-named extras in the request.
                    progressIntent.putExtras(this.intent.getExtras());
                }
                progressIntent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.FROM_URI", this.fromUri);
                progressIntent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.PROGRESS_BYTES", progressPos);
                progressIntent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.TOTAL_BYTES", this.totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(progressIntent);
            }
            return this.cancelled;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success or when it already exists and overwrite is false; returns
     * null for a null URI or path, or after an IOException has been broadcast as ERROR; any other
     * throwable propagates after the lock is released.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri != null && toPath != null) {
            File file = new File(toPath);
            // When the target is a directory, the file name is guessed from the URI and the file
            // is placed inside that directory.
            if (file.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, fileName);
            }
            // An existing file with overwrite false is returned as is, with no DOWNLOADING
            // broadcast and no network use.
            if (overwrite || !file.exists()) {
                WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference-counted, so one release frees the lock however often it
                        // was acquired; a failed acquire is only logged and the download goes on
                        // without the lock.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.dalrinor.ruthsahanayathebestsongs.FileDownloader.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        downloadingIntent.putExtras(intent.getExtras());
                    }
                    downloadingIntent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.TO_PATH", file.getAbsolutePath());
                    this.broadcastManager.sendBroadcast(downloadingIntent);
                    // The reporter gets a copy of the request so its PROGRESS broadcasts carry the
                    // same extras as the other broadcasts.
                    this.progressReporter = new ProgressReporter(fromUri, new Intent(intent));
                    // Copies the service flag, because a cancel that arrived after onHandleIntent
                    // cleared it but before this reporter existed only reached the service field.
                    this.progressReporter.cancelled = this.cancelled;
                    FileFetcher.fetch(fromUri, file, acceptHeader, unacceptableMimeTypes, this.progressReporter);
                    // The lock is released on every exit path; the isHeld check skips a lock whose
                    // acquire failed.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                    return file;
                } catch (IOException e2) {
                    e2.printStackTrace();
                    broadcastError(fromUri, e2.getMessage(), intent);
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                    return null;
                } catch (Throwable th) {
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                    throw th;
                }
            } else {
                return file;
            }
        } else {
            return null;
        }
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent i = new Intent();
        i.setAction("com.dalrinor.ruthsahanayathebestsongs.FileDownloader.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            i.putExtras(intent.getExtras());
        }
        i.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.FROM_URI", fromUri);
        this.broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String fromUri, String error, Intent intent) {
        Intent i = new Intent();
        i.setAction("com.dalrinor.ruthsahanayathebestsongs.FileDownloader.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            i.putExtras(intent.getExtras());
        }
        i.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.FROM_URI", fromUri);
        i.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.ERROR_MESSAGE", error);
        this.broadcastManager.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the service and the live reporter as cancelled, so the reporter's next onProgress
        // answers true to the fetcher.
        this.cancelled = true;
        if (this.progressReporter != null) {
            this.progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is queued only to keep the start ids in order.
        if ("com.dalrinor.ruthsahanayathebestsongs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Cleared for every new request, since a flag left by an earlier cancel would otherwise
        // stop this download.
        this.cancelled = false;
        this.fromUri = intent.getStringExtra("com.dalrinor.ruthsahanayathebestsongs.extra.FROM_URI");
        // Left at 0 when absent, which makes any later cancel pass the timestamp check.
        this.timestamp = intent.getLongExtra("com.dalrinor.ruthsahanayathebestsongs.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.dalrinor.ruthsahanayathebestsongs.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.dalrinor.ruthsahanayathebestsongs.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.dalrinor.ruthsahanayathebestsongs.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.dalrinor.ruthsahanayathebestsongs.extra.OVERWRITE", true);
        // A missing source or target is reported as ERROR without calling downloadFile.
        if (this.fromUri == null || toPath == null) {
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File file = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation is checked first, so a cancelled request reports CANCELLED even when
        // downloadFile returned a file.
        if (this.cancelled) {
            broadcastCancelled(this.fromUri, intent);
        } else if (file != null) {
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.dalrinor.ruthsahanayathebestsongs.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloadedIntent.putExtras(intent.getExtras());
            }
            downloadedIntent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.FROM_URI", this.fromUri);
            // The resolved absolute path can differ from the requested TO_PATH when that path
            // named a directory.
            downloadedIntent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.TO_PATH", file.getAbsolutePath());
            this.broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean timestampOK;
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.dalrinor.ruthsahanayathebestsongs.FileDownloader.action.CANCEL")) {
                String otherFromUri = intent.getStringExtra("com.dalrinor.ruthsahanayathebestsongs.extra.FROM_URI");
                long otherTimestamp = intent.getLongExtra("com.dalrinor.ruthsahanayathebestsongs.extra.TIMESTAMP", 0);
                // Ignore cancel requests older than the current download
                if (otherTimestamp == 0 || this.timestamp == 0 || otherTimestamp >= this.timestamp) {
                    timestampOK = true;
                } else {
                    timestampOK = false;
                }
                // A cancel without a URI stops whatever is downloading regardless of timestamp;
                // otherwise the URI must be non-empty, equal the current one and pass the
                // timestamp check. Example: with a current timestamp of 500, a cancel stamped 400
                // is ignored, while one stamped 500, 600 or 0 is accepted.
                if (otherFromUri == null || (otherFromUri.length() > 0 && otherFromUri.equals(this.fromUri) && timestampOK)) {
                    this.cancelled = true;
                    if (this.progressReporter != null) {
                        this.progressReporter.cancelled = true;
                    }
                    broadcastCancelled(this.fromUri, intent);
                }
            }
        }
        // Every intent, cancels included, goes to IntentService, which queues it for
        // onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
