/*
 * Downloads one URI per queued intent to a file, or into a directory, and reports each stage by
 * local broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each carrying the
 * caller's extras. onHandleIntent runs on the service's worker thread, reads the extras into
 * fields and calls downloadFile. downloadFile holds a Wi-Fi lock while FileDownloadTask.download
 * runs with a DownloadProgressCallback. A CANCEL intent is acted on in onStartCommand, on the main
 * thread, where it sets the shared volatile flags that shouldStop and onHandleIntent later read.
 * onCreate must set broadcastManager before any broadcast is sent.
 */
package com.PelnoNia.RINGTONETITANICORIGINALMP3;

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
     * Written by the worker thread for the running job and read by onStartCommand on the main
     * thread to match a cancel, hence volatile; the same holds for timestamp.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * A new callback is made for each download, so a cancel only reaches the transfer currently in
     * progress.
     */
    volatile DownloadProgressCallback callback;
    LocalBroadcastManager broadcastManager;
    /**
     * Set by a matching cancel or by onDestroy, and checked by onHandleIntent once downloadFile
     * returns.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    private final class DownloadProgressCallback implements FileDownloadTask.DownloadCallback {

        private String fromUri;
        /**
         * Set from the main thread while the worker is polling it, hence volatile.
         */
        volatile boolean aborted;
        private Intent intent;
        /**
         * Stays 0 until setTotalBytes is called.
         */
        private long totalBytes;

        DownloadProgressCallback(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Buffer is 5% of the total but never less than 2 MiB: 100,000,000 bytes gives
            // 5,000,000, while 10,000,000 bytes (500,000) or a total still 0 gives 2,097,152.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean shouldStop(long progressBytes) {
            // Progress is only broadcast while the transfer has not been aborted, and the flag is
            // returned so the download task can stop.
            if (!aborted) {
                broadcastProgress(fromUri, progressBytes, totalBytes, intent);
            }
            return aborted;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }


    /**
     * Returns the written or existing file, or null on a null argument or an IOException; throws
     * IllegalArgumentException when no file name can be guessed for a directory target.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {

        if (fromUri == null || toPath == null) {
            return null;
        }

        File outputFile = new File(toPath);
        // When toPath is a directory, the file goes inside it under a name taken from the URI.
        if (outputFile.isDirectory()) {
            // The name is guessed from the source URI, with no content disposition or MIME type
            // to help.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                outputFile = new File(outputFile, filename);
            }
        }

        // If not overwriting and file already exists, then return
        if (!overwrite && outputFile.exists()) {
            // An existing file is returned without any DOWNLOADING broadcast, so onHandleIntent
            // reports DOWNLOADED for it unless a cancel arrived.
            return outputFile;
        }

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock however
                // it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    // If acquiring is unsupported, the trace is printed and the download goes
                    // ahead without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String toUri = outputFile.getAbsolutePath();
            broadcastOpen(fromUri, toUri, intent);

            // The field is published before the transfer starts so that onStartCommand and
            // onDestroy can set aborted on it while it runs.
            callback = new DownloadProgressCallback(fromUri, new Intent(intent));
            FileDownloadTask.download(fromUri, outputFile, acceptHeader, unacceptableMimeTypes, callback);

        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
            // A null result keeps onHandleIntent from also sending DOWNLOADED after this ERROR.
            return null;
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return outputFile;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.PelnoNia.RINGTONETITANICORIGINALMP3.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FROM_URI");
                long commandTimestamp = intent.getLongExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.TIMESTAMP", 0);
                // A zero on either side skips the check; otherwise the cancel must be no older
                // than the running job: with running 1000, a cancel at 900 is ignored and one at
                // 1000 is accepted.
                boolean timestampOk = commandTimestamp == 0 || timestamp == 0 || commandTimestamp >= timestamp;
                // A cancel with no URI stops whatever is running, an empty URI matches nothing,
                // and any other URI must equal the running one.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk)) {
                    // cancel current transfer
                    cancelled = true;
                    if (callback != null) {
                        callback.aborted = true;
                    }
                    stopSelf();
                }
            }
        }

        // Every intent, cancels included, is still passed on and queued; onHandleIntent skips a
        // cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method depends on this being set first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Destroying the service mid-transfer marks it cancelled and aborts the callback, so the
        // worker reports CANCELLED.
        cancelled = true;
        if (callback != null) {
            callback.aborted = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Stored in fields before downloading so onStartCommand can compare a later cancel against
        // this job.
        fromUri = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.UNACCEPTABLE_MIME_TYPES");
        // Missing overwrite extra means an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            // fromUri may be null in this error broadcast.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File outputFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // A cancel outranks the result: CANCELLED is sent even if a file was returned.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null file here only follows an IOException, which has already been broadcast as ERROR.
        if (outputFile != null) {
            broadcastDone(fromUri, outputFile.getAbsolutePath(), intent);
        }
    }

    /**
     * Caller extras are copied first, then FROM_URI and TO_PATH are put over them; TO_PATH holds
     * the resolved absolute file path, not a directory passed in.
     */
    private void broadcastOpen(String fromUri, String toUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.FileDownloader.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras()); // Include any extras we were passed
        }
        broadcastIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.TO_PATH", toUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent from the worker thread on each shouldStop poll that is not aborted; TOTAL_BYTES is 0 if
     * setTotalBytes has not been called yet.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras()); // Include any extras we were passed
        }
        broadcastIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PROGRESS_BYTES", progressBytes);
        broadcastIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * TO_PATH is the absolute path of the file, whether newly downloaded or already present.
     */
    private void broadcastDone(String fromUri, String toUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras()); // Include any extras we were passed
        }
        broadcastIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.TO_PATH", toUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras()); // Include any extras we were passed
        }
        broadcastIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * message comes from the exception or a string resource and may be null when the exception has
     * none.
     */
    private void broadcastError(String fromUri, String message, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras()); // Include any extras we were passed
        }
        broadcastIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
