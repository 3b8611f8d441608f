/*
 * Downloads a URL to a local file on the IntentService worker thread and reports each stage
 * through local broadcasts. onHandleIntent reads the request extras and calls downloadFile, which
 * resolves the target path, holds a Wi-Fi lock, opens the connection through HttpDownloader and
 * streams into the file while a DownloadCallback broadcasts progress. Cancel requests arrive in
 * onStartCommand on the main thread; it and onDestroy set the volatile cancelled flags that the
 * worker thread reads. Every broadcast copies the request's extras, then sets its own keys, and
 * goes through the LocalBroadcastManager created in onCreate.
 */
package com.mivorio.dev535138.app780636;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    /**
     * The timestamp and uri of the request being handled, written in onHandleIntent and read in
     * onStartCommand on another thread.
     */
    private volatile long timestamp;
    private volatile String uri;
    /**
     * Checked in onHandleIntent after downloadFile returns, to choose the cancelled broadcast over
     * the success broadcast.
     */
    private volatile boolean cancelled;
    /**
     * Callback of the latest download, kept so the cancel paths can raise its own flag.
     */
    DownloadCallback task;
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success, or when it exists and overwrite is false; returns null
     * on a null argument or after an IOException, and throws IllegalArgumentException when no file
     * name can be derived.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        File file = null;
        if (fromUri == null || toPath == null) {
            // nothing to do
            return null;
        }
        file = new File(toPath);
        // When toPath is an existing directory, the file goes inside it under the name
        // URLUtil.guessFileName derives from the URL.
        if (file.isDirectory()) {
            // determine filename
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            file = new File(file, filename);
        }
        // An existing file is returned without any network access, and the caller treats it as
        // downloaded.
        if (!overwrite && file.exists())
            return file;

        // acquire wifi lock
        WifiManager wManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wLock = wManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {

            if (wLock != null) {
                // Without reference counting, the single release in the finally block frees the
                // lock however it was acquired.
                wLock.setReferenceCounted(false);
                try {
                    wLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            // invoke downloader
            String finalPath = file.getAbsolutePath();
            // Sent before the connection opens, carrying the resolved absolute path rather than
            // the requested one.
            broadcastDownloading(fromUri, finalPath, sourceIntent);

            // The callback gets a copy of the request intent for its progress extras and is stored
            // in task so a cancel can reach it.
            task = new DownloadCallback(fromUri, new Intent(sourceIntent));
            DownloadCallback callback = task;
            if (fromUri == null)
                throw new IllegalArgumentException("spec cannot be null");
            // Passes the accept header and timeouts of 30000 and 60000 milliseconds.
            HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            // A null connection skips the transfer and falls through to returning the file.
            if (connection != null) {
                // FileNotFoundException is an IOException, so a rejected content type ends in the
                // ERROR broadcast below.
                if (unacceptableMimeTypes != null && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes))
                    throw new FileNotFoundException("Unacceptable content-type.");
                HttpDownloader.download(connection, file, callback);
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), sourceIntent);
            return null;
        }
        finally {
            // isHeld guards the release because the acquire may have failed.
            if (wLock != null && wLock.isHeld()) {
                wLock.release();
            }
        }
    }

    /**
     * Extras set after putExtras override any copied FROM_URI and TO_PATH values.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent srcIntent) {
        final Intent result = new Intent();
        result.setAction("com.mivorio.dev535138.app780636.FileDownloader.broadcast.DOWNLOADING");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (srcIntent != null)
            result.putExtras(srcIntent.getExtras());
        result.putExtra("com.mivorio.dev535138.app780636.extra.FROM_URI", fromUri);
        result.putExtra("com.mivorio.dev535138.app780636.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(result);
    }

    private void broadcastError(String fromUri, String error, Intent srcIntent) {
        final Intent result = new Intent();
        result.setAction("com.mivorio.dev535138.app780636.FileDownloader.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (srcIntent != null)
            result.putExtras(srcIntent);
        result.putExtra("com.mivorio.dev535138.app780636.extra.FROM_URI", fromUri);
        result.putExtra("com.mivorio.dev535138.app780636.extra.ERROR_MESSAGE", error);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Sent both from onStartCommand when a cancel matches and from onHandleIntent once the
     * download returns with the flag set.
     */
    private void broadcastCancelled(String fromUri, Intent srcIntent) {
        final Intent result = new Intent();
        result.setAction("com.mivorio.dev535138.app780636.FileDownloader.broadcast.CANCELLED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (srcIntent != null)
            result.putExtras(srcIntent);
        result.putExtra("com.mivorio.dev535138.app780636.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Listener HttpDownloader drives during the transfer; totalBytes feeds both the progress
     * extras and the buffer size.
     */
    private final class DownloadCallback implements HttpDownloader.DownloadListener2 {
        private String uri;
        private Intent sourceIntent;
        private long totalBytes;
        volatile boolean cancelled;

        DownloadCallback(String fromUri, Intent sourceIntent) {
            this.uri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final boolean onProgress(long bytesDownloaded) {
            // Once cancelled no more progress is broadcast, and the flag is returned to
            // HttpDownloader on every call.
            if (!cancelled) {
                final Intent result = new Intent();
                result.setAction("com.mivorio.dev535138.app780636.FileDownloader.broadcast.PROGRESS");
                result.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null)
                    result.putExtras(sourceIntent.getExtras());
                result.putExtra("com.mivorio.dev535138.app780636.extra.FROM_URI", uri);
                result.putExtra("com.mivorio.dev535138.app780636.extra.PROGRESS_BYTES", bytesDownloaded);
                // Stays 0 until HttpDownloader calls setTotalBytes.
                result.putExtra("com.mivorio.dev535138.app780636.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(result);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, but at least 2097152 bytes: 100000000 total bytes gives
            // 5000000, while 10000000 or an unknown 0 gives 2097152.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so the broadcast methods find this set.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Raising both flags lets a running transfer stop at its next progress callback.
        cancelled = true;
        if (task != null)
            task.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // uri and timestamp go into fields so onStartCommand can match later cancel requests
        // against them.
        uri = intent.getStringExtra("com.mivorio.dev535138.app780636.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev535138.app780636.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev535138.app780636.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev535138.app780636.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.mivorio.dev535138.app780636.extra.UNACCEPTABLE_MIME_TYPES");
        // overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev535138.app780636.extra.OVERWRITE", true);
        if (uri == null || toPath == null) {
            broadcastError(uri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        final File file = downloadFile(uri, toPath, acceptHeader, unacceptableTypes, overwrite, intent);
        // A cancel wins even when downloadFile returned a file.
        if (cancelled) {
            broadcastCancelled(uri, intent);
            return;
        } else
        if (file != null) {
            // broadcast success with location of downloaded file
            String finalPath = file.getAbsolutePath();
            final Intent result = new Intent();
            result.setAction("com.mivorio.dev535138.app780636.FileDownloader.broadcast.DOWNLOADED");
            result.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                result.putExtras(intent.getExtras());
            result.putExtra("com.mivorio.dev535138.app780636.extra.FROM_URI", uri);
            result.putExtra("com.mivorio.dev535138.app780636.extra.TO_PATH", finalPath);
            broadcastManager.sendBroadcast(result);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread because IntentService runs queued intents one at a
            // time, so onHandleIntent would see this only after the current download ends.
            if (action != null && action.equals("com.mivorio.dev535138.app780636.FileDownloader.action.CANCEL")) {
                final String cancelUri = intent.getStringExtra("com.mivorio.dev535138.app780636.extra.FROM_URI");
                final long ts = intent.getLongExtra("com.mivorio.dev535138.app780636.extra.TIMESTAMP", 0);
                // ok is false only when both timestamps are set and the cancel is older: a cancel
                // stamped 1500 against a request stamped 2000 is ignored, while a cancel stamped 0
                // passes.
                boolean ok = !(ts != 0 && timestamp != 0 && ts < timestamp);
                // A null URI cancels whatever is running; otherwise the URI must be non-empty and
                // equal the current one.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(uri) && ok)) {
                    cancelled = true;
                    if (task != null)
                        task.cancelled = true;
                    broadcastCancelled(uri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancel included, still goes to IntentService's onStartCommand.
        return super.onStartCommand(intent, flags, startId);
    }
}
