/*
 * Downloads happen on the IntentService worker, one request after another, while cancels are
 * caught earlier in onStartCommand on the main thread and stored in cancelTimes by URL. download
 * consults that map before connecting and after every read, so a cancel can stop a request that is
 * already transferring. Bytes go to a sibling ".tmp" file that is renamed onto the target only
 * once the body is fully read, and onHandleIntent deletes the temp file on any other outcome.
 * Replies copy the request's extras, so a receiver can tell which request each broadcast concerns.
 */
package com.mivorio.dev842139.app1074577;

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
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, writing to TO_PATH + ".tmp"
 * until the file is complete. Broadcasts DOWNLOADING once the response is accepted, PROGRESS while
 * reading, and ends every request with exactly one of DOWNLOADED, CANCELLED or ERROR; each reply
 * carries all extras of its request.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.mivorio.dev842139.app1074577.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev842139.app1074577.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.mivorio.dev842139.app1074577.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev842139.app1074577.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev842139.app1074577.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev842139.app1074577.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM = "com.mivorio.dev842139.app1074577.extra.FROM_URI";
    private static final String EXTRA_TO = "com.mivorio.dev842139.app1074577.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev842139.app1074577.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev842139.app1074577.extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev842139.app1074577.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev842139.app1074577.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev842139.app1074577.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev842139.app1074577.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev842139.app1074577.extra.ERROR_MESSAGE";

    /**
     * Applies separately to connecting and to each read, not to the whole transfer.
     */
    private static final int TIMEOUT_MILLIS = 30000;
    /**
     * At most one PROGRESS per half second, plus one when the byte count reaches the known total.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Cancel times by URL: a request for the URL whose TIMESTAMP is not later than its cancel time
     * is cancelled, so an old cancel does not stop a later request.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is noted here, on the main thread: onHandleIntent would reach it only after the
     * download it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without a TIMESTAMP extra the cancel time is now, which stops every request for that URL
        // stamped up to this moment.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(EXTRA_FROM);
            if (url != null) {
                cancelTimes.put(url, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The cancel is still passed on and queued; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;

        String to = intent.getStringExtra(EXTRA_TO);
        File tempFile = new File(to + ".tmp");
        String result;
        String errorMessage = null;
        try {
            // A cancel gives false and so CANCELLED; an IOException gives ERROR and keeps its
            // message for the reply.
            result = download(intent, new File(to), tempFile) ? BROADCAST_DOWNLOADED : BROADCAST_CANCELLED;
        } catch (IOException e) {
            result = BROADCAST_ERROR;
            errorMessage = e.getMessage();
        }
        // On success the temp file has already been renamed, so only cancelled or failed requests
        // leave one to remove.
        if (!BROADCAST_DOWNLOADED.equals(result)) {
            tempFile.delete();
        }

        Intent reply = reply(intent, result);
        if (errorMessage != null) {
            reply.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** True when the file was downloaded, false when the request was cancelled. */
    private boolean download(Intent intent, File file, File tempFile) throws IOException {
        String from = intent.getStringExtra(EXTRA_FROM);
        // A request without TIMESTAMP counts as time 0, so any earlier cancel for its URL stops
        // it.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // Checked before connecting, so a request cancelled while still queued opens no
        // connection.
        if (isCancelled(from, timestamp)) return false;
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
        if (file.exists() && !overwrite) throw new IOException("File exists: " + file);

        HttpURLConnection connection = (HttpURLConnection)new URL(from).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            // Only 200 is accepted; any other status ends the request as ERROR.
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + ": " + from);
            String type = connection.getContentType();
            ArrayList<String> badTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Entries of the list must be bare lowercase types to match the normalized type.
            if (type != null && badTypes != null) {
                // "text/html; charset=utf-8" gives "text/html".
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (badTypes.contains(type)) throw new IOException("Unacceptable type " + type + ": " + from);
            }

            // An unknown length (-1) becomes 0, so PROGRESS with TOTAL_BYTES 0 means the total is
            // unknown.
            long totalBytes = Math.max(connection.getContentLengthLong(), 0);
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
            // Sent only after the status and type checks pass, so a rejected request goes straight
            // to ERROR without DOWNLOADING.
            broadcastManager.sendBroadcast(reply(intent, BROADCAST_DOWNLOADING));

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                byte[] buffer = new byte[16384];
                long progressBytes = 0;
                long lastReport = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Returning here leaves a partial temp file; the finally blocks close both
                    // streams and the connection, and onHandleIntent deletes the file.
                    if (isCancelled(from, timestamp)) return false;
                    out.write(buffer, 0, count);
                    progressBytes += count;

                    long now = System.currentTimeMillis();
                    // lastReport starts at 0, so the first chunk always reports. With a total of
                    // 40000 bytes, the chunk that reaches 40000 reports even if under 500 ms have
                    // passed since the previous one.
                    if (now - lastReport >= PROGRESS_INTERVAL_MILLIS || progressBytes == totalBytes) {
                        lastReport = now;
                        Intent progress = reply(intent, BROADCAST_PROGRESS);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                        progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }

        // The old file is removed so the rename lands on a free name; without overwrite the check
        // above already required that no file exists.
        if (overwrite) {
            file.delete();
        }
        // A failed rename becomes ERROR, and onHandleIntent then deletes the temp file.
        if (!tempFile.renameTo(file)) throw new IOException("Unable to write " + file);
        return true;
    }

    private boolean isCancelled(String url, long timestamp) {
        Long cancelTime = url != null ? cancelTimes.get(url) : null;
        // A cancel at time 1000 stops requests stamped 1000 or earlier; a request stamped 1001
        // goes ahead.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private static Intent reply(Intent request, String action) {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras, including FROM_URI and TO_PATH, ride along on every broadcast for
        // that request.
        reply.putExtras(request);
        return reply;
    }
}
