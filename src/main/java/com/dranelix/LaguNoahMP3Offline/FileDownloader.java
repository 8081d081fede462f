package com.dranelix.LaguNoahMP3Offline;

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

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, one request at a time, through a temporary file that
 * is moved into place at the end. It broadcasts DOWNLOADING, then PROGRESS while writing, then
 * DOWNLOADED, or ERROR with ERROR_MESSAGE. Every broadcast carries all of the request's extras, so
 * FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME come back with it.
 */
public class FileDownloader extends IntentService {
    static final String EXTRA_FROM_URI = "com.dranelix.LaguNoahMP3Offline.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.dranelix.LaguNoahMP3Offline.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.dranelix.LaguNoahMP3Offline.extra.ACCEPT_HEADER";
    static final String EXTRA_OVERWRITE = "com.dranelix.LaguNoahMP3Offline.extra.OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dranelix.LaguNoahMP3Offline.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = "com.dranelix.LaguNoahMP3Offline.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.dranelix.LaguNoahMP3Offline.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.dranelix.LaguNoahMP3Offline.extra.ERROR_MESSAGE";
    static final String BROADCAST_DOWNLOADING = "com.dranelix.LaguNoahMP3Offline.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.dranelix.LaguNoahMP3Offline.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.dranelix.LaguNoahMP3Offline.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_ERROR = "com.dranelix.LaguNoahMP3Offline.FileDownloader.broadcast.ERROR";
    // PROGRESS goes out at most this often, so a large file doesn't flood the notification.
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File target = new File(intent.getStringExtra(EXTRA_TO_PATH));
        this.broadcast(intent, new Intent(BROADCAST_DOWNLOADING));
        // Without OVERWRITE a file already at TO_PATH is kept as the download.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists()) {
            this.broadcast(intent, new Intent(BROADCAST_DOWNLOADED));
            return;
        }
        HttpURLConnection connection = null;
        File temp = null;
        try {
            connection = (HttpURLConnection)new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            long total = connection.getContentLength();
            target.getParentFile().mkdirs();
            temp = File.createTempFile(target.getName(), ".part", target.getParentFile());
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                long lastProgress = 0;
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        this.broadcast(intent, new Intent(BROADCAST_PROGRESS).putExtra(EXTRA_PROGRESS_BYTES, done).putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to move " + temp + " to " + target);
            }
            this.broadcast(intent, new Intent(BROADCAST_DOWNLOADED));
        } catch (IOException e) {
            if (temp != null) {
                temp.delete();
            }
            this.broadcast(intent, new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(Intent request, Intent result) {
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
